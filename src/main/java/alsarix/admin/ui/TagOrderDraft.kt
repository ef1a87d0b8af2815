/*
 * Holds a serializable draft of a tag order for both ears of one animal and derives the values
 * sent to the backend for each side.
 */
package alsarix.admin.ui

import kotlinx.serialization.Serializable

/** The kind of tag ordered for one ear; [serverName] is the backend's name of it. */
@Serializable
enum class TagType(val serverName: String) {
    Conventional("CONVENTIONAL"),
    Electronic("ELECTRONIC"),
}

/**
 * A new-tag order for one animal, as it is being drafted during the scan. A null side keeps its
 * tag. Once sent, [appId] holds the backend's tag application id.
 */
@Serializable
data class TagOrderDraft(
    val left: TagType? = null,
    val leftSchema: String? = null,
    val right: TagType? = null,
    val rightSchema: String? = null,
    val appId: String? = null,
    val lastUpdated: String? = null,
) {
    /**
     * Submitted means the backend id is set; lastUpdated plays no part.
     */
    val isSubmitted: Boolean get() = appId != null

    fun leftServerTagType(): String? = left?.serverName

    // A schema is sent only with a tag on that side.
    fun leftServerSchema(): String? = leftSchema.takeIf { left != null }

    fun rightServerTagType(): String? = right?.serverName

    /**
     * Works like the left side; for example, right = null with rightSchema "X" sends null for
     * both.
     */
    fun rightServerSchema(): String? = rightSchema.takeIf { right != null }
}
