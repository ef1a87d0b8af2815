// Stand-in for the AMS backend, not the real server: request bodies that AdminApi keeps private.
package alsarix.stubs

import kotlinx.serialization.Serializable

@Serializable
data class OwnerPermissionsBody(
    val canManageRegistry: Boolean,
    val canManageGroups: Boolean,
    val canRunHerdChecks: Boolean,
    val canManageHerdImprovement: Boolean,
    val canApproveVariations: Boolean,
    val canApproveTagApplications: Boolean,
)

@Serializable
data class FlagBody(val value: Boolean)

@Serializable
data class TransferBody(val newOwnerId: String)
