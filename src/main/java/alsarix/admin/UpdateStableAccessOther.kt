/*
 * Forwards one user's six capability flags and notification flag for a stable to
 * StablesApi.updateAccess, keyed by the stable's id and uid; it catches nothing, so any exception
 * from the call reaches the caller.
 */
package alsarix.admin

import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi

internal suspend fun updateStableAccessOther(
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
