package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi

/**
 * Transfers [target] to [newOwnerId]; on success re-fetches the summary and the full stable and
 * refreshes the list; on failure shows a snackbar only.
 */
suspend fun transferStableAndReload(
    adminApi: AdminApi,
    target: StableDto,
    newOwnerId: String,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    editingAdmin: MutableState<AdminStableDto?>,
    stablesApi: StablesApi,
    editingFull: MutableState<StableDto?>,
    stablesReloadKey: MutableState<Int>,
) {
    // A failure after the transfer succeeded still shows the error, skips the reload and leaves
    // the transfer in place.
    try {
        adminApi.transferStableOwnership(target.id, newOwnerId)
        // Re-fetched so ownerUserId reflects the new owner; null if the stable is no longer
        // listed.
        editingAdmin.value = adminApi.listAllStablesAllPages().find { it.id == target.id }
        // Becomes null when the summary was not found, closing the full editor as well.
        editingFull.value =
            editingAdmin.value?.let { summary ->
                stablesApi.getAsAdmin(summary.id, summary.ownerUserId)
            }
        reloadStables(stablesReloadKey)
    } catch (e: Exception) {
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
