package alsarix.admin.network

/** The feeds catalog that "my feeds" are picked from. */
class MyFeedsApi(private val client: ApiClient) {
    suspend fun catalogSearch(page: Int, size: Int, q: String?): PaginatedDto<CatalogFeedDto> =
        client.get(client.path("/api/my-feeds/catalog", "page" to page, "size" to size, "q" to q))
}
