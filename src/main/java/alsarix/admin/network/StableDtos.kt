/*
 * Defines the stable shapes the admin screens read and send. These are the list row with owner
 * flags and counts, the full stable with its members, per-user access grants, and the create and
 * update requests. Almost every field has a default, so answers that omit one still decode.
 * StableInput keys in the maps are written as their names. The owner flags repeat the six
 * permissions of the access grants.
 */
package alsarix.admin.network

import kotlinx.serialization.Serializable

/** What a stable records: the admin list counts the assignments of each input. */
@Serializable
enum class StableInput { horses }

/** A stable as the admin's list of every stable shows it, with its owner's flags. */
@Serializable
data class AdminStableDto(
    val id: String,
    val name: String,
    val address: String? = null,
    val logoUrl: String? = null,
    val ownerUserId: String,
    val ownerName: String,
    val isOwnerActive: Boolean = true,
    val ownerReceivesNotifications: Boolean = false,
    val ownerCanManageRegistry: Boolean = false,
    val ownerCanManageGroups: Boolean = false,
    val ownerCanRunHerdChecks: Boolean = false,
    val ownerCanManageHerdImprovement: Boolean = false,
    val ownerCanApproveVariations: Boolean = false,
    val ownerCanApproveTagApplications: Boolean = false,
    val cowCount: Int? = null,
    val horseCount: Int = 0,
    val memberCount: Int = 0,
    val pastureCount: Int = 0,
    val inputs: List<StableInput> = emptyList(),
    val operations: List<String> = emptyList(),
)

/** One stable in full, with the users it is shared with in [members]. */
@Serializable
data class StableDto(
    val id: String,
    val name: String,
    val address: String? = null,
    val logoUrl: String? = null,
    val description: String? = null,
    val members: List<StableAccessUserDto> = emptyList(),
    val horseAssignmentCountByInput: Map<StableInput, Int> = emptyMap(),
    val userColorUid: String? = null,
    val createdAt: String? = null,
    val enabledInputs: List<StableInput> = emptyList(),
    val inputStatuses: Map<StableInput, String> = emptyMap(),
    val caretakerTemplateHoursPerWeek: Double? = null,
    val equinePartnerTotals: Map<String, Int>? = null,
    val currentMonthReportedPoopCount: Int? = null,
    val currentMonthReportingCaretakersCount: Int? = null,
    val ownerUserId: String? = null,
    val isNotificationsOn: Boolean = false,
    val isTestModeOn: Boolean = false,
    val ownerReceivesNotifications: Boolean = false,
    val ownerCanManageRegistry: Boolean = false,
    val ownerCanManageGroups: Boolean = false,
    val ownerCanRunHerdChecks: Boolean = false,
    val ownerCanManageHerdImprovement: Boolean = false,
    val ownerCanApproveVariations: Boolean = false,
    val ownerCanApproveTagApplications: Boolean = false,
)

/** A user that a stable is shared with, and what that user may do there. */
@Serializable
data class StableAccessUserDto(
    val userId: String,
    val displayName: String,
    val canManageRegistry: Boolean = false,
    val canManageGroups: Boolean = false,
    val canRunHerdChecks: Boolean = false,
    val canManageHerdImprovement: Boolean = false,
    val canApproveVariations: Boolean = false,
    val canApproveTagApplications: Boolean = false,
    val receivesNotifications: Boolean = false,
)

/** One user's access to one stable. */
@Serializable
data class StableAccessGrantDto(
    val stableId: String,
    val canManageRegistry: Boolean = false,
    val canManageGroups: Boolean = false,
    val canRunHerdChecks: Boolean = false,
    val canManageHerdImprovement: Boolean = false,
    val canApproveVariations: Boolean = false,
    val canApproveTagApplications: Boolean = false,
    val receivesNotifications: Boolean = false,
)

/**
 * operations defaults to empty and, with encodeDefaults on, is sent as an empty list when unset; a
 * missing address is sent as null.
 */
@Serializable
data class CreateStableRequest(
    val name: String,
    val address: String? = null,
    val operations: List<String> = emptyList(),
)

/** A null field is left unchanged by the backend. */
@Serializable
data class UpdateStableRequest(
    val name: String? = null,
    val isNotificationsOn: Boolean? = null,
    val isTestModeOn: Boolean? = null,
    val ownerReceivesNotifications: Boolean? = null,
    val operations: List<String>? = null,
)

/** A user who can own stables, as the stables management form offers them. */
@Serializable
data class AdminOwnerDto(
    val id: String,
    val name: String,
)

/** A horse kept in a stable. */
@Serializable
data class AdminHorseDto(
    val id: String,
    val name: String,
    val stableId: String,
)
