package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.StableDto

/**
 * Sets the owner capability flags of [target]; on success the editor's copy in [editingFull] takes
 * them and the stables reload, on failure a snackbar shows.
 */
suspend fun setStablePermissionsAndReport(
    adminApi: AdminApi,
    target: StableDto,
    canManageRegistry: Boolean,
    canManageGroups: Boolean,
    canRunHerdChecks: Boolean,
    canManageHerdImprovement: Boolean,
    canApproveVariations: Boolean,
    canApproveTagApplications: Boolean,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    editingFull: MutableState<StableDto?>,
) {
    try {
        adminApi.setStableOwnerPermissions(
            target.id,
            canManageRegistry,
            canManageGroups,
            canRunHerdChecks,
            canManageHerdImprovement,
            canApproveVariations,
            canApproveTagApplications,
        )
        // Applied only after the call returns; there is no local rollback here, so a failure
        // leaves the editor's copy unchanged. Its later owner calls send what the server holds.
        editingFull.value = editingFull.value?.let {
            if (it.id != target.id) it else it.copy(
                ownerCanManageRegistry = canManageRegistry, ownerCanManageGroups = canManageGroups,
                ownerCanRunHerdChecks = canRunHerdChecks, ownerCanManageHerdImprovement = canManageHerdImprovement,
                ownerCanApproveVariations = canApproveVariations, ownerCanApproveTagApplications = canApproveTagApplications,
            )
        }
        reloadStables(stablesReloadKey)
    } catch (e: Exception) {
        // Falls back to errorGeneric when the exception has no message.
        snackbarHostState.showSnackbar(e.message ?: errorGeneric)
    }
}
