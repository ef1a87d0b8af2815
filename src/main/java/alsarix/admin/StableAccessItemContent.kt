package alsarix.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.UserSummary

import kotlinx.coroutines.CoroutineScope

/**
 * Renders one stable row of the access list. Permissions are read from the stable's owner flags
 * for its owner and from the user's grant for everyone else.
 */
private class StableAccessItemContent(
    private val items: List<AdminStableDto>,
    private val user: UserSummary,
    private val grantsState: androidx.compose.runtime.MutableState<Map<String, StableAccessGrantDto>>,
    private val busyIdsState: androidx.compose.runtime.MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val adminApi: AdminApi,
    private val errorGeneric: String,
    private val ownerSelfLabel: String,
    private val actionErrorState: androidx.compose.runtime.MutableState<String?>,
    private val stablesState: androidx.compose.runtime.MutableState<List<AdminStableDto>>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The composer is asked about the scope or index only when the caller passed no change
        // information for it.
        if (changed and 6 == 0) {
            dirty = dirty or if (composer.changed(scope)) 4 else 2
        }
        if (changed and 48 == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // Skip the item when neither the scope nor the index changed
        if (dirty and 147 == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            // index must lie within items, so the list's item count has to match items.size.
            val stable = items[index]
            // Every start of this group must be matched by endReplaceGroup below. Both calls sit
            // in the same branch, so the skip path opens neither.
            composer.startReplaceGroup(1736704414)
            val isOwner = stable.ownerUserId == user.id
            // When a non-owner has no grant for this stable, every permission below is false.
            val grant = grantsState.value[stable.id]
            val canReg = if (isOwner) stable.ownerCanManageRegistry else (grant?.canManageRegistry ?: false)
            val canGroups = if (isOwner) stable.ownerCanManageGroups else (grant?.canManageGroups ?: false)
            val canHerd = if (isOwner) stable.ownerCanRunHerdChecks else (grant?.canRunHerdChecks ?: false)
            val canHi = if (isOwner) stable.ownerCanManageHerdImprovement else (grant?.canManageHerdImprovement ?: false)
            val canVar = if (isOwner) stable.ownerCanApproveVariations else (grant?.canApproveVariations ?: false)
            val canTag = if (isOwner) stable.ownerCanApproveTagApplications else (grant?.canApproveTagApplications ?: false)
            // Notifications always come from the grant, even for the owner, so an owner without a
            // grant shows false.
            val rec = grant?.receivesNotifications ?: false
            val cardContent = rememberComposableLambda(
                2029854850,
                true,
                stableAccessCardContent(
                    user,
                    grant,
                    this.scope,
                    adminApi,
                    errorGeneric,
                    stable,
                    busyIdsState.value.contains(stable.id),
                    isOwner,
                    rec,
                    canReg,
                    canGroups,
                    canHerd,
                    canHi,
                    canVar,
                    canTag,
                    ownerSelfLabel,
                    actionErrorState,
                    busyIdsState,
                    stablesState,
                    grantsState,
                ),
                composer,
                54,
            )
            Card(Modifier.fillMaxWidth(), null, null, null, null, cardContent, composer, 196614, 30)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
