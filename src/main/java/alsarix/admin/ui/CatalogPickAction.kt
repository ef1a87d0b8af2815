package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.CatalogFeedDto

/**
 * Row click handler: marks the feed as the pending pick unless an add is in progress
 * or the feed is already added.
 */
internal class CatalogPickAction(
    private val alreadyAddedSourceIds: Set<String>,
    private val feed: CatalogFeedDto,
    private val adding: MutableState<Boolean>,
    private val pendingPick: MutableState<CatalogFeedDto?>,
) : () -> Unit {
    override fun invoke() {
        // Ignored clicks leave pendingPick unchanged, so an add in progress keeps its target.
        if (!adding.value && feed.id !in alreadyAddedSourceIds) {
            pendingPick.value = feed
        }
    }
}
