/*
 * Two overloads change one user's permissions on a stable. The first passes the seven flags
 * straight to StablesApi.updateAccess and lets any exception reach the caller. The second uses
 * AdminApi: if all six capability flags are false it revokes access, otherwise it grants them
 * together with the notification flag, and on failure it shows a snackbar and bumps a refresh
 * counter.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserSummary

internal suspend fun updateStableAccess(
    stablesApi: StablesApi,
    target: StableDto,
    uid: String,
    canManageRegistry: Boolean,
    canManageGroups: Boolean,
    canRunHerdChecks: Boolean,
    canManageHerdImprovement: Boolean,
    canApproveVariations: Boolean,
    canApproveTagApplications: Boolean,
    receivesNotifications: Boolean
) {
    stablesApi.updateAccess(
        target.id, uid, canManageRegistry, canManageGroups, canRunHerdChecks, canManageHerdImprovement,
        canApproveVariations, canApproveTagApplications, receivesNotifications,
    )
}

internal suspend fun updateStableAccess(
    regs: Boolean, grps: Boolean, chks: Boolean, herdImp: Boolean,
    apprVar: Boolean, apprTag: Boolean,
    adminApi: AdminApi,
    current: UserSummary,
    stable: AdminStableDto,
    notif: Boolean,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    accessRefreshKey: MutableState<Int>
) {
    try {
        // notif is not checked here, so a user with only notifications on still has access
        // revoked.
        if (!regs && !grps && !chks && !herdImp && !apprVar && !apprTag) {
            adminApi.revokeStableAccess(current.id, stable.id)
        } else {
            adminApi.grantStableAccess(
                current.id, stable.id, regs, grps, chks, herdImp, apprVar, apprTag, notif
            )
        }
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
        // The counter is incremented only on failure, never after a successful call.
        accessRefreshKey.value++
    }
}
