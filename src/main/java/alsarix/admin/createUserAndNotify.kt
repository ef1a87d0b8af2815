/*
 * Creates a user through the admin API, then records a telemetry event, hides the create dialog,
 * reloads users and shows a confirmation snackbar. A thrown exception skips every step after the
 * failure and shows the error instead.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.CreateUserRequest
import alsarix.admin.telemetry.TelemetryHolder

internal suspend fun createUserAndNotify(
    adminApi: AdminApi,
    req: CreateUserRequest,
    snackbarHostState: SnackbarHostState,
    userCreatedMsg: String,
    errorGeneric: String,
    showCreateDialog: MutableState<Boolean>,
    usersReloadKey: MutableState<Int>,
) {
    try {
        adminApi.createUser(req)
        // The event is only recorded once createUser has returned.
        TelemetryHolder.current.event("create_user")
        showCreateDialog.value = false
        reloadUsers(usersReloadKey)
        snackbarHostState.showSnackbar(userCreatedMsg)
    } catch (e: Exception) {
        // A null exception message falls back to the generic error text.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
