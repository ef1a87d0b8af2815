/*
 * Deletes a stable through the admin endpoint for the given owner, then clears the editor state
 * and bumps the list reload key. Failures show in a snackbar.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi

internal suspend fun deleteStableAsAdmin(
    stablesApi: StablesApi,
    target: StableDto,
    ownerId: String,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editorLoadGeneration: MutableState<Int>,
    editingAdmin: MutableState<AdminStableDto?>,
    editingFull: MutableState<StableDto?>,
    stablesReloadKey: MutableState<Int>,
) {
    try {
        stablesApi.deleteAsAdmin(target.id, ownerId)
        // This runs only after the delete returns, so a failed call leaves the editor and the list
        // untouched.
        editorLoadGeneration.value += 1
        editingAdmin.value = null
        editingFull.value = null
        stablesReloadKey.value++
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
