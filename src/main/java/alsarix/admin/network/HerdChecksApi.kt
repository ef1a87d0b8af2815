/*
 * Reads and writes one stable's herd checks; every path nests the check under its stable, so both
 * ids are always required. Progress round-trips as AlsaRixSnapshotPayload: progress decodes it as
 * nullable, and saveProgress encodes it by hand since send takes a string. Tag orders are posted
 * together and answered with the assignment result.
 */
package alsarix.admin.network

import alsarix.admin.ui.AlsaRixSnapshotPayload

/** Herd checks of a stable. */
class HerdChecksApi(private val client: ApiClient) {
    /**
     * Every check of the stable, in the order the server returns them.
     */
    suspend fun list(stableId: String): List<AlsaRixDto> = client.get("/api/stables/$stableId/herd-checks")

    /** The herd as the check saw it when it started. */
    suspend fun animals(stableId: String, checkId: String): AlsaRixAllAnimalsSnapshot =
        client.get("/api/stables/$stableId/herd-checks/$checkId/animals")

    /** The scan's saved progress, which also holds the check's death variation; null before the first save. */
    suspend fun progress(stableId: String, checkId: String): AlsaRixSnapshotPayload? =
        client.get("/api/stables/$stableId/herd-checks/$checkId/progress")

    /**
     * Sends the whole payload; the answer body is ignored.
     */
    suspend fun saveProgress(stableId: String, checkId: String, progress: AlsaRixSnapshotPayload) {
        client.send("PUT", "/api/stables/$stableId/herd-checks/$checkId/progress", client.json.encodeToString(progress))
    }

    suspend fun get(stableId: String, checkId: String): AlsaRixDto =
        client.get("/api/stables/$stableId/herd-checks/$checkId")

    /**
     * The orders go as one JSON array in a single request.
     */
    suspend fun createTagApplications(
        stableId: String,
        checkId: String,
        orders: List<AlsaRixTagOrderInput>,
    ): AlsaRixTagApplicationsResult =
        client.call("POST", "/api/stables/$stableId/herd-checks/$checkId/tag-applications", orders)
}
