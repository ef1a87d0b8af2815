/*
 * Defines the shapes of a user's own feeds and of the request that adds one from the catalog.
 */
package alsarix.admin.network

import kotlinx.serialization.Serializable

/** One of a user's own feeds; [sourceId] is the catalog feed it was added from. */
@Serializable
data class MyFeedDto(
    val id: String,
    val name: String,
    val sourceId: String,
)

@Serializable
data class AddMyFeedRequest(
    val catalogFeedId: String,
)
