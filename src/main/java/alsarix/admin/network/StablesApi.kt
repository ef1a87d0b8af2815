/*
 * Talks to the stable endpoints in two ways. The AsAdmin calls name the owner in an ownerId query
 * parameter on the admin paths. The others use the plain stable paths and add the acting-user
 * header built from actingUserId at each call. Flag-based access bodies are encoded to strings
 * before send.
 */
package alsarix.admin.network

/**
 * Stable calls. The `…AsAdmin` calls act for the stable's owner, whose id the backend checks; the
 * others act as the user that [actingUserId] names (the admin acting as a stable's owner).
 */
class StablesApi(
    private val client: ApiClient,
    private val actingUserId: () -> String? = { null },
) {
    // Evaluated per call; a null id means the request goes out without the header.
    private fun actingHeaders(): Map<String, String> =
        actingUserId()?.let { mapOf(ACTING_USER_HEADER to it) } ?: emptyMap()

    // ownerId goes in the query, e.g. /api/admin/stables/s1?ownerId=u7.
    suspend fun getAsAdmin(id: String, ownerId: String): StableDto =
        client.get(client.path("/api/admin/stables/$id", "ownerId" to ownerId))

    suspend fun updateAsAdmin(id: String, ownerId: String, req: UpdateStableRequest): StableDto =
        client.call("PUT", client.path("/api/admin/stables/$id", "ownerId" to ownerId), req)

    suspend fun deleteAsAdmin(id: String, ownerId: String) {
        client.send("DELETE", client.path("/api/admin/stables/$id", "ownerId" to ownerId))
    }

    // Both the user in the path and the owner in the query are needed.
    suspend fun revokeAccessAsAdmin(stableId: String, ownerId: String, userId: String) {
        client.send("DELETE", client.path("/api/admin/stables/$stableId/access/$userId", "ownerId" to ownerId))
    }

    /** The acting user's own stables. */
    suspend fun listAsActingUser(): List<StableDto> = client.get("/api/stables", actingHeaders())

    // Sends the request with the acting-user header and decodes the updated stable.
    suspend fun updateAsActingUser(id: String, payload: UpdateStableRequest): StableDto =
        client.call("PUT", "/api/stables/$id", payload, actingHeaders())

    suspend fun updateAccess(
        stableId: String,
        userId: String,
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
        // The owner is not named here, unlike the AsAdmin calls; the header names the acting user
        // instead.
        client.send("PUT", "/api/stables/$stableId/access/$userId", client.json.encodeToString(body), actingHeaders())
    }

    suspend fun revokeAccess(stableId: String, userId: String) {
        client.send("DELETE", "/api/stables/$stableId/access/$userId", headers = actingHeaders())
    }

    // Public so MyFeedsApi sends the same header name.
    companion object {
        const val ACTING_USER_HEADER = "X-Acting-User"
    }
}
