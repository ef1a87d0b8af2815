package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.StableDto

/**
 * Sets the owner capability flags of [target]; reloads the stables on success, shows a snackbar on failure.
 */
suspend fun setStablePermissionsAndReport(
    adminApi: AdminApi,
    target: StableDto,
    read: Boolean,
    grant: Boolean,
    create: Boolean,
    harvest: Boolean,
    approveVisits: Boolean,
    approveTransfers: Boolean,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
) {
    try {
        adminApi.setStableOwnerPermissions(
            target.id,
            read,
            grant,
            create,
            harvest,
            approveVisits,
            approveTransfers,
        )
        // Reloads only after the call returns; there is no local rollback here, so a failure
        // leaves the shown flags unchanged.
        reloadStables(stablesReloadKey)
    } catch (e: Exception) {
        // Falls back to errorGeneric when the exception has no message.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
