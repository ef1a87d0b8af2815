/*
 * Sends a user update that resends the current user's name, surname and stable limit along with
 * new season start and end hours and minutes. It then merges the returned user into the shared
 * list state and bumps the reload key. Any exception is shown in the snackbar, using the generic
 * error text when the exception has no message.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.UpdateUserRequest
import alsarix.admin.network.UserSummary

internal class DetailPaneSaveDates(
    private val adminApi: AdminApi,
    private val current: UserSummary,
    private val seasonStartHour: Int,
    private val seasonStartMinute: Int,
    private val seasonEndHour: Int,
    private val seasonEndMinute: Int,
    private val snackbarHostState: SnackbarHostState,
    private val errorGeneric: String,
    private val users: MutableState<List<UserSummary>>,
    private val usersReloadKey: MutableState<Int>
) {
    suspend operator fun invoke() {
        try {
            // The user's id, name, surname and max_stables are copied from current, so only the
            // four season fields carry new values.
            val updated = adminApi.updateUser(
                current.id,
                UpdateUserRequest(
                    name = current.name,
                    surname = current.surname,
                    max_stables = current.maxStables,
                    season_date_start_h = seasonStartHour,
                    season_date_start_m = seasonStartMinute,
                    season_date_end_h = seasonEndHour,
                    season_date_end_m = seasonEndMinute
                )
            )
            // Swap in the updated user locally, then trigger a fresh load of the list.
            users.value = users.value.map { if (it.id == updated.id) updated else it }
            usersReloadKey.value++
        } catch (e: Exception) {
            // showSnackbar suspends until the snackbar is dismissed, so invoke only returns after
            // that; the list and reload key stay as they were.
            snackbarHostState.showSnackbar(e.message ?: errorGeneric)
        }
    }
}
