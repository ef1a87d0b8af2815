/*
 * Wraps the backend's variation endpoints on an ApiClient. Each call is one request whose path is
 * built from the ids it is given.
 */
package alsarix.admin.network

/** Registry variations (changes to the herd, such as deaths). */
class VariationApi(private val client: ApiClient) {
    /** Takes an animal out of a death variation; the backend drops a variation left empty. */
    suspend fun removeAnimal(stableId: String, variationId: String, animalId: String) {
        client.send("DELETE", "/api/stables/$stableId/variations/$variationId/animals/$animalId")
    }
}
