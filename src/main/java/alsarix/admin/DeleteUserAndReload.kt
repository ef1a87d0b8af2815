/*
 * Deletes a user through the admin API, then clears the selection and triggers a user reload; any
 * failure is shown in a snackbar instead.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.UserSummary

internal suspend fun deleteUserAndReload(
    adminApi: AdminApi,
    current: UserSummary,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    selectedUserId: MutableState<String?>,
    usersReloadKey: MutableState<Int>,
) {
    try {
        adminApi.deleteUser(current.id)
        // Runs only after deleteUser returns, so a failed delete keeps the selected id and skips
        // the reload.
        selectedUserId.value = null
        reloadUsers(usersReloadKey)
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
