package alsarix.admin.network

/** Herd checks of a stable. */
class HerdChecksApi(private val client: ApiClient) {
    suspend fun get(stableId: String, checkId: String): AlsaRixDto =
        client.get("/api/stables/$stableId/herd-checks/$checkId")

    suspend fun createTagApplications(
        stableId: String,
        checkId: String,
        orders: List<AlsaRixTagOrderInput>,
    ): AlsaRixTagApplicationsResult =
        client.call("POST", "/api/stables/$stableId/herd-checks/$checkId/tag-applications", orders)
}
