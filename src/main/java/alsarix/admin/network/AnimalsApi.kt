package alsarix.admin.network

/** The animal registry of a stable. */
class AnimalsApi(private val client: ApiClient) {
    /** Animals that have left the herd (died, sold). */
    suspend fun listRemoved(stableId: String): List<AnimalDto> =
        client.get("/api/stables/$stableId/animals/removed")

    /** The stable's spare tags, each meant for one animal. */
    suspend fun availableTagReplacements(stableId: String): List<AvailableTagReplacementDto> =
        client.get("/api/stables/$stableId/tag-replacements")
}
