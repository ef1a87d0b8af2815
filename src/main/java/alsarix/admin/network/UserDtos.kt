/*
 * Serializable user shapes exchanged with the backend. UserSummary is what the admin lists read,
 * and its defaults fill any field that an answer leaves out. UpdateUserRequest and
 * CreateUserRequest are the bodies sent to change or add a user.
 */
package alsarix.admin.network

import kotlinx.serialization.Serializable

/** A user as the admin lists show it; [status] is "Active" or "Inactive". */
@Serializable
data class UserSummary(
    val id: String,
    val email: String,
    val name: String,
    val surname: String,
    val status: String = "Active",
    val enabled: Boolean = true,
    val maxStables: Int? = null,
    val seasonDateStartH: Int? = null,
    val seasonDateStartM: Int? = null,
    val seasonDateEndH: Int? = null,
    val seasonDateEndM: Int? = null,
)

/** The backend's field names; a null field is left unchanged. */
@Serializable
data class UpdateUserRequest(
    val name: String? = null,
    val surname: String? = null,
    val max_stables: Int? = null,
    val season_date_start_h: Int? = null,
    val season_date_start_m: Int? = null,
    val season_date_end_h: Int? = null,
    val season_date_end_m: Int? = null,
    val enabled: Boolean? = null,
)

/**
 * The body for adding a user. Like UpdateUserRequest, and unlike UserSummary, it uses the
 * backend's snake_case field names.
 */
@Serializable
data class CreateUserRequest(
    val email: String,
    val name: String,
    val surname: String,
    val max_stables: Int? = null,
)
