/*
 * Sends the six owner-permission flags for one stable to the admin API in one call, reporting any
 * failure in a snackbar and bumping the refresh key.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto

internal suspend fun updateStablePermissions(
    adminApi: AdminApi,
    stable: AdminStableDto,
    regs: Boolean, grps: Boolean, chks: Boolean, herdImp: Boolean,
    apprVar: Boolean, apprTag: Boolean,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesRefreshKey: MutableState<Int>
) {
    try {
        // The flags go through in the order given, so changing the order changes which permission
        // each value sets.
        adminApi.setStableOwnerPermissions(stable.id, regs, grps, chks, herdImp, apprVar, apprTag)
    } catch (e: Exception) {
        // Uses the generic text when the exception has no message; the refresh key is only bumped
        // after the snackbar call returns.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
        // re-fetch stables after a failed update
        stablesRefreshKey.value++
    }
}
