/*
 * Wraps the admin endpoints for users, their stable grants and every stable, each method one HTTP
 * call through the shared ApiClient. Reads decode the answer into the named DTO. Writes that
 * return nothing use send and drop the body, so failure shows only as the ApiException that send
 * throws. The AllPages variants loop allPages over fixed 100-item pages until the server's total
 * is reached. Bodies built from flags are encoded to strings here, while create and update
 * requests go through call.
 */
package alsarix.admin.network

import kotlinx.serialization.Serializable

// The request bodies of AdminApi; internal, so the backend stand-in reads the same shapes.
@Serializable
internal data class OwnerPermissionsBody(
    val canManageRegistry: Boolean,
    val canManageGroups: Boolean,
    val canRunHerdChecks: Boolean,
    val canManageHerdImprovement: Boolean,
    val canApproveVariations: Boolean,
    val canApproveTagApplications: Boolean,
)

/**
 * Wraps a single flag so the body is a JSON object, {"value":true}, rather than a bare boolean.
 */
@Serializable
internal data class FlagBody(val value: Boolean)

/**
 * Carries the new owner's id for the transfer call.
 */
@Serializable
internal data class TransferBody(val newOwnerId: String)

/** The admin's calls: every user and every stable, whoever owns it. */
class AdminApi(private val client: ApiClient) {

    /**
     * A null search or status leaves that parameter out of the URL entirely, so the server sees no
     * filter.
     */
    suspend fun listUsers(page: Int, size: Int, search: String?, statusFilter: String?): PaginatedDto<UserSummary> =
        client.get(client.path("/api/admin/users", "page" to page, "size" to size, "search" to search, "status" to statusFilter))

    /** Reads every page of [listUsers]. */
    suspend fun listUsersAllPages(search: String?, statusFilter: String?): List<UserSummary> =
        allPages { page -> listUsers(page, ALL_PAGES_SIZE, search, statusFilter) }

    /**
     * Answers with the created user, decoded from the response body.
     */
    suspend fun createUser(req: CreateUserRequest): UserSummary =
        client.call("POST", "/api/admin/users", req)

    suspend fun updateUser(id: String, req: UpdateUserRequest): UserSummary =
        client.call("PUT", "/api/admin/users/$id", req)

    /**
     * Returns nothing: the answer body is discarded, and a non-2xx status surfaces as
     * ApiException.
     */
    suspend fun deleteUser(id: String) {
        client.send("DELETE", "/api/admin/users/$id")
    }

    suspend fun activate(id: String) {
        client.send("POST", "/api/admin/users/$id/activate")
    }

    suspend fun deactivate(id: String) {
        client.send("POST", "/api/admin/users/$id/deactivate")
    }

    suspend fun grantStableAccess(
        userId: String,
        stableId: String,
        canManageRegistry: Boolean,
        canManageGroups: Boolean,
        canRunHerdChecks: Boolean,
        canManageHerdImprovement: Boolean,
        canApproveVariations: Boolean,
        canApproveTagApplications: Boolean,
        receivesNotifications: Boolean,
    ) {
        val body = StableAccessGrantDto(
            stableId, canManageRegistry, canManageGroups, canRunHerdChecks, canManageHerdImprovement,
            canApproveVariations, canApproveTagApplications, receivesNotifications,
        )
        // stableId goes both in the path and in the body, because StableAccessGrantDto carries it.
        client.send("PUT", "/api/admin/users/$userId/stables/$stableId/access", client.json.encodeToString(body))
    }

    /** The user's grants, one per stable they may use. */
    suspend fun listUserGrants(userId: String): List<StableAccessGrantDto> =
        client.get("/api/admin/users/$userId/stables/access")

    suspend fun revokeStableAccess(userId: String, stableId: String) {
        client.send("DELETE", "/api/admin/users/$userId/stables/$stableId/access")
    }

    suspend fun createStableForUser(userId: String, req: CreateStableRequest): StableDto =
        client.call("POST", "/api/admin/users/$userId/stables", req)

    suspend fun listAllStables(search: String?, page: Int, pageSize: Int): PaginatedDto<AdminStableDto> =
        client.get(client.path("/api/admin/stables", "search" to search, "page" to page, "size" to pageSize))

    /** Reads every page of [listAllStables]. */
    suspend fun listAllStablesAllPages(): List<AdminStableDto> =
        allPages { page -> listAllStables(null, page, ALL_PAGES_SIZE) }

    suspend fun setStableOwnerPermissions(
        stableId: String,
        canManageRegistry: Boolean,
        canManageGroups: Boolean,
        canRunHerdChecks: Boolean,
        canManageHerdImprovement: Boolean,
        canApproveVariations: Boolean,
        canApproveTagApplications: Boolean,
    ) {
        val body = OwnerPermissionsBody(
            canManageRegistry, canManageGroups, canRunHerdChecks, canManageHerdImprovement,
            canApproveVariations, canApproveTagApplications,
        )
        client.send("PUT", "/api/admin/stables/$stableId/owner-permissions", client.json.encodeToString(body))
    }

    suspend fun setStableOwnerNotifications(stableId: String, value: Boolean) {
        client.send("PUT", "/api/admin/stables/$stableId/owner-notifications", client.json.encodeToString(FlagBody(value)))
    }

    suspend fun transferStableOwnership(stableId: String, newOwnerId: String) {
        client.send("POST", "/api/admin/stables/$stableId/transfer", client.json.encodeToString(TransferBody(newOwnerId)))
    }

    /** The users who can own a stable. */
    suspend fun listOwners(): List<AdminOwnerDto> = client.get("/api/admin/owners")

    /** Every horse, of whichever stable. */
    suspend fun listHorses(): List<AdminHorseDto> = client.get("/api/admin/horses")

    /**
     * Pages are 1-based, hence the start at 1. Example: totalCount 250 at 100 per page takes three
     * calls (100, 100, 50) and stops at 250. An empty page ends the loop even if totalCount
     * promises more.
     */
    private suspend fun <T> allPages(load: suspend (page: Int) -> PaginatedDto<T>): List<T> {
        val all = mutableListOf<T>()
        var page = 1
        do {
            val paged = load(page++)
            all += paged.items
        } while (paged.items.isNotEmpty() && all.size < paged.totalCount)
        return all
    }

    private companion object {
        /**
         * The page size for every all-pages read.
         */
        const val ALL_PAGES_SIZE = 100
    }
}
