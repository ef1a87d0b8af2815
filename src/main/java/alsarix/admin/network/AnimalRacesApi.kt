/*
 * Reads breeds page by page and creates or renames them, each call going through ApiClient; a null
 * search drops the parameter.
 */
package alsarix.admin.network

/** The breeds catalog. */
class AnimalRacesApi(private val client: ApiClient) {
    suspend fun searchPaged(page: Int, size: Int, search: String?): PaginatedDto<AnimalRaceDto> =
        client.get(client.path("/api/animal-races", "page" to page, "size" to size, "search" to search))

    suspend fun create(req: AnimalRaceUpsertRequest): AnimalRaceDto =
        client.call("POST", "/api/animal-races", req)

    suspend fun update(id: String, req: AnimalRaceUpsertRequest): AnimalRaceDto =
        client.call("PUT", "/api/animal-races/$id", req)
}
