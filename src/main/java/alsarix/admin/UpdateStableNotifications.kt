/*
 * Sends one stable's owner-notification flag to the admin API; a failure becomes a snackbar
 * message and a bump of the stables refresh key.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto

internal suspend fun updateStableNotifications(
    adminApi: AdminApi,
    stable: AdminStableDto,
    value: Boolean,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesRefreshKey: MutableState<Int>
) {
    try {
        // Success shows nothing and leaves the refresh key untouched.
        adminApi.setStableOwnerNotifications(stable.id, value)
    } catch (e: Exception) {
        // Falls back to the caller-supplied generic text when the exception carries no message;
        // the suspend call waits while the snackbar is shown.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
        // re-fetch stables after a failed update
        stablesRefreshKey.value++
    }
}
