/*
 * Sends a user update that sets the enabled flag while resending the current name, surname and
 * stable limit. It then replaces the matching entry in the shared list and increments the reload
 * key. Any exception is reported through the snackbar, falling back to the generic error text when
 * there is no message.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.UpdateUserRequest
import alsarix.admin.network.UserSummary

internal class DetailPaneSetEnabled(
    private val adminApi: AdminApi,
    private val current: UserSummary,
    private val enabled: Boolean,
    private val snackbarHostState: SnackbarHostState,
    private val errorGeneric: String,
    private val users: MutableState<List<UserSummary>>,
    private val usersReloadKey: MutableState<Int>
) {
    suspend operator fun invoke() {
        try {
            val updated = adminApi.updateUser(
                current.id,
                UpdateUserRequest(
                    name = current.name,
                    surname = current.surname,
                    max_stables = current.maxStables,
                    enabled = enabled
                )
            )
            // Swap in the updated user locally, then trigger a fresh load of the list.
            users.value = users.value.map { if (it.id == updated.id) updated else it }
            usersReloadKey.value++
        } catch (e: Exception) {
            // On failure, neither the users list nor the reload key is changed.
            snackbarHostState.showSnackbar(e.message ?: errorGeneric)
        }
    }
}
