/*
 * Moves a stable to a new owner through the admin API, then increments the stables refresh key; a
 * thrown exception becomes a snackbar message and leaves the key unchanged.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto

internal suspend fun transferStableAndRefresh(
    adminApi: AdminApi,
    stable: AdminStableDto,
    newOwnerId: String,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesRefreshKey: MutableState<Int>,
) {
    try {
        adminApi.transferStableOwnership(stable.id, newOwnerId)
        stablesRefreshKey.value = stablesRefreshKey.value + 1
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
