/*
 * Saves a stable through the acting-user update call, puts the returned stable into editingStable
 * and the stables list, then bumps refreshKey; on any exception it only shows a snackbar with the
 * exception's message or errorGeneric.
 */
package alsarix.admin

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest

internal suspend fun saveStableAsActingUser(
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
        // editingStable is overwritten only while it holds this same stable id.
        if (editingStable.value?.id == target.id) {
            editingStable.value = updatedStable
        }
        stables.value = stables.value.map { if (it.id == updatedStable.id) updatedStable else it }
        refreshKey.value = refreshKey.value + 1
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
