/*
 * Renders one entry of a lazy list of stables as a full-width card, working out what the given
 * user may do on that stable before handing everything to stableAccessCardContent. The class is
 * built once with the list, the user, the shared state holders and the APIs, and its invoke is
 * called per item index. Permissions come from the stable's owner flags when the user owns it,
 * otherwise from that user's grant looked up by stable id. The same state holders are passed on,
 * so card actions can change grants, busy ids, stables and refresh keys that this row reads.
 */
package alsarix.admin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserSummary

import kotlinx.coroutines.CoroutineScope

/**
 * The MutableState fields are shared with the card content, so any write made there triggers
 * recomposition of rows that read the same state.
 */
internal class StableAccessItemContent(
    private val items: List<AdminStableDto>,
    private val user: UserSummary,
    private val grantsState: MutableState<Map<String, StableAccessGrantDto>>,
    private val busyIdsState: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val adminApi: AdminApi,
    private val errorGeneric: String,
    private val ownerSelfLabel: String,
    private val actionErrorState: MutableState<String?>,
    private val stablesState: MutableState<List<AdminStableDto>>,
    // The stable actions report to the screen's snackbar and reload what they changed.
    private val stablesApi: StablesApi,
    private val snackbarHostState: SnackbarHostState,
    private val accessRefreshKey: MutableState<Int>,
    private val stablesRefreshKey: MutableState<Int>,
) {

    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws; the list captured at construction
        // is indexed, not stablesState.
        val stable = items[index]
        // Ownership picks the permission source: if stable.ownerUserId is "u1" and user.id is
        // "u1", every can flag below comes from the stable's owner fields and the grant is ignored
        // for them.
        val isOwner = stable.ownerUserId == user.id
        val grant = grantsState.value[stable.id]
        // For a non-owner with no grant entry for this stable id, the grant is null and each
        // permission falls back to false.
        val canReg = if (isOwner) stable.ownerCanManageRegistry else (grant?.canManageRegistry ?: false)
        val canGroups = if (isOwner) stable.ownerCanManageGroups else (grant?.canManageGroups ?: false)
        val canHerd = if (isOwner) stable.ownerCanRunHerdChecks else (grant?.canRunHerdChecks ?: false)
        val canHerdImprovement = if (isOwner) stable.ownerCanManageHerdImprovement else (grant?.canManageHerdImprovement ?: false)
        val canVar = if (isOwner) stable.ownerCanApproveVariations else (grant?.canApproveVariations ?: false)
        val canTag = if (isOwner) stable.ownerCanApproveTagApplications else (grant?.canApproveTagApplications ?: false)
        // This flag is taken only from the grant, so an owner with no grant entry gets false here.
        val receivesNotifications = grant?.receivesNotifications ?: false
        Card(Modifier.fillMaxWidth()) {
            // The busy flag is read from the shared set during composition, so adding or removing
            // this stable's id recomposes the card with the new value.
            stableAccessCardContent(
                user,
                grant,
                scope,
                adminApi,
                errorGeneric,
                stable,
                busyIdsState.value.contains(stable.id),
                isOwner,
                receivesNotifications,
                canReg,
                canGroups,
                canHerd,
                canHerdImprovement,
                canVar,
                canTag,
                ownerSelfLabel,
                actionErrorState,
                busyIdsState,
                stablesState,
                grantsState,
                stablesApi,
                snackbarHostState,
                accessRefreshKey,
                stablesRefreshKey,
            )
        }
    }
}
