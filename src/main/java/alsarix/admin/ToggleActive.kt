package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.UserSummary
import java.util.concurrent.CancellationException

internal suspend fun toggleActive(
    deactivating: Boolean,
    adminApi: AdminApi,
    user: UserSummary,
    nextStatus: String,
    snackbarHostState: SnackbarHostState,
    userDeactivatedMsg: String,
    userActivatedMsg: String,
    errorGeneric: String,
    statusFilter: MutableState<String?>,
    selectedUserId: MutableState<String?>,
    usersReloadKey: MutableState<Int>,
    users: MutableState<List<UserSummary>>,
    previousStatus: String,
) {
    try {
        // If this throws, the selection and reload below are skipped and the catch block runs
        // instead.
        if (deactivating) adminApi.deactivate(user.id) else adminApi.activate(user.id)

        // Clear the selection when the user no longer matches the status filter.
        if (statusFilter.value != null && statusFilter.value != nextStatus) {
            selectedUserId.value = null
        }
        reloadUsers(usersReloadKey)

        val msg = if (deactivating) userDeactivatedMsg else userActivatedMsg
        // showSnackbar suspends until the snackbar is dismissed, so this function returns only
        // after that.
        snackbarHostState.showSnackbar(msg)
    } catch (e: Exception) {
        // Leaving the pane cancels this call, which is no failure: the status change stands.
        if (e is CancellationException) throw e
        // Restore the user's previous status on failure.
        users.value = users.value.map {
            if (it.id == user.id) it.copy(status = previousStatus) else it
        }
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}

internal fun reloadUsers(usersReloadKey: MutableState<Int>) {
    // Only the change of value matters, since anything keyed on this state reruns. Wrapping past
    // Int.MAX_VALUE still gives a new value.
    usersReloadKey.value++
}
