/*
 * Reads the feed catalog and the acting user's feeds and adds to them, stamping each call with the
 * acting-user header whose name StablesApi holds.
 */
package alsarix.admin.network

/** The feeds catalog that "my feeds" are picked from, and the feeds of the user [actingUserId] names. */
class MyFeedsApi(
    private val client: ApiClient,
    private val actingUserId: () -> String? = { null },
) {
    // Calls actingUserId on every request, so a change of acting user applies from the next call
    // on; null sends no header.
    private fun actingHeaders(): Map<String, String> =
        actingUserId()?.let { mapOf(StablesApi.ACTING_USER_HEADER to it) } ?: emptyMap()

    // q is left out of the URL when null.
    suspend fun catalogSearch(page: Int, size: Int, q: String?): PaginatedDto<CatalogFeedDto> =
        client.get(client.path("/api/my-feeds/catalog", "page" to page, "size" to size, "q" to q), actingHeaders())

    /** The acting user's own feeds. */
    suspend fun list(): List<MyFeedDto> = client.get("/api/my-feeds", actingHeaders())

    /** Adds the catalog feed [catalogFeedId] to the acting user's feeds. */
    suspend fun add(catalogFeedId: String): MyFeedDto =
        client.call("POST", "/api/my-feeds", AddMyFeedRequest(catalogFeedId), actingHeaders())
}
