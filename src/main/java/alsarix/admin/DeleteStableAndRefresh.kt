/*
 * Deletes a stable through the stables API, then increments an integer refresh key; any thrown
 * exception is shown as a snackbar message rather than passed on to the caller.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UserSummary

internal suspend fun deleteStableAndRefresh(
    stablesApi: StablesApi,
    stable: AdminStableDto,
    current: UserSummary,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesRefreshKey: MutableState<Int>,
) {
    try {
        stablesApi.deleteAsAdmin(stable.id, current.id)
        // Runs only after the delete returns normally, so a failed delete leaves the key
        // unchanged.
        stablesRefreshKey.value = stablesRefreshKey.value + 1
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
