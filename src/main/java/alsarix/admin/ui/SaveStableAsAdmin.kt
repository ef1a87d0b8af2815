/*
 * Sends an admin update for a stable on the owner's behalf and bumps the list reload key. Failures
 * show in a snackbar.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest

internal suspend fun saveStableAsAdmin(
    stablesApi: StablesApi,
    target: StableDto,
    ownerId: String,
    req: UpdateStableRequest,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editingFull: MutableState<StableDto?>,
    stablesReloadKey: MutableState<Int>,
) {
    try {
        // The editor takes the stable the server returns, not the request, so it shows what was
        // actually saved.
        editingFull.value = stablesApi.updateAsAdmin(target.id, ownerId, req)
        stablesReloadKey.value++
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
