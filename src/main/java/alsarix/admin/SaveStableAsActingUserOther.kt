/*
 * Sends a stable update through the acting-user call and writes the server's returned stable back
 * into editingStable and the list before bumping refreshKey; an exception skips all three writes
 * and shows a snackbar instead.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest

internal suspend fun saveStableAsActingUserOther(
    stablesApi: StablesApi,
    target: StableDto,
    payload: UpdateStableRequest,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editingStable: MutableState<StableDto?>,
    stables: MutableState<List<StableDto>>,
    refreshKey: MutableState<Int>
) {
    try {
        val updatedStable = stablesApi.updateAsActingUser(target.id, payload)
        if (editingStable.value?.id == target.id) {
            editingStable.value = updatedStable
        }
        // Entries are matched on the id the server returned, and every other entry is kept as it
        // is.
        stables.value = stables.value.map { if (it.id == updatedStable.id) updatedStable else it }
        refreshKey.value = refreshKey.value + 1
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
