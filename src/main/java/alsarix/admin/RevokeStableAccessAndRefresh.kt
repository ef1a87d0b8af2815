/*
 * Revokes a user's access to one stable through the admin API, then increments the access refresh
 * key; any thrown exception is shown in a snackbar instead.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.UserSummary

internal suspend fun revokeStableAccessAndRefresh(
    adminApi: AdminApi,
    current: UserSummary,
    stable: AdminStableDto,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    accessRefreshKey: MutableState<Int>,
) {
    try {
        adminApi.revokeStableAccess(current.id, stable.id)
        accessRefreshKey.value = accessRefreshKey.value + 1
    } catch (e: Exception) {
        // A null exception message falls back to the errorGeneric text.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
