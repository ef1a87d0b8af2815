/*
 * Saves a user's name, surname and stable limit through the admin API, then swaps the server's
 * returned user into the shared list. It bumps the reload key and shows a confirmation, or shows
 * the error text on failure.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.UpdateUserRequest
import alsarix.admin.network.UserSummary

internal suspend fun updateUserFromDetail(
    adminApi: AdminApi,
    current: UserSummary,
    name: String,
    surname: String,
    maxStables: Int?,
    snackbarHostState: SnackbarHostState,
    userUpdatedMsg: String,
    errorGeneric: String,
    users: MutableState<List<UserSummary>>,
    usersReloadKey: MutableState<Int>
) {
    try {
        val updated = adminApi.updateUser(
            current.id, UpdateUserRequest(name, surname, maxStables)
        )
        // Replace the updated user in place
        users.value = users.value.map { if (it.id == updated.id) updated else it }
        // Bumped only on success, after the list has already been replaced.
        usersReloadKey.value++
        snackbarHostState.showSnackbar(userUpdatedMsg)
    } catch (e: Exception) {
        // On failure both the list and the reload key stay unchanged.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
