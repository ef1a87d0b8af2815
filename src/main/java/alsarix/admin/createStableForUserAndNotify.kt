/*
 * Creates a stable for the target user through the admin API and reports the result in a snackbar.
 * On success it clears the selected-user state and increments the stables refresh key. Any
 * exception instead shows its message.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.CreateStableRequest
import alsarix.admin.network.UserSummary

internal suspend fun createStableForUserAndNotify(
    adminApi: AdminApi,
    target: UserSummary,
    req: CreateStableRequest,
    snackbarHostState: SnackbarHostState,
    stableCreatedForUserMsg: String,
    errorGeneric: String,
    createStableForUser: MutableState<UserSummary?>,
    stablesRefreshKey: MutableState<Int>,
) {
    try {
        adminApi.createStableForUser(target.id, req)
        // The reset and the key increment run only after the request returns without throwing, so
        // a failed create leaves the target selected.
        createStableForUser.value = null
        stablesRefreshKey.value = stablesRefreshKey.value + 1
        // showSnackbar suspends until the message is dismissed, so it runs after the state
        // changes.
        snackbarHostState.showSnackbar(stableCreatedForUserMsg)
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
