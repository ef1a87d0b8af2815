/*
 * Renders one lazy-list row of the catalog picker, marking feeds already added and showing
 * progress only on the pending pick while it is being added.
 */
package alsarix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import alsarix.admin.network.CatalogFeedDto

internal class PickerItemsAContent(
    private val items: List<CatalogFeedDto>,
    private val alreadyAddedSourceIds: Set<String>,
    private val adding: MutableState<Boolean>,
    private val pendingPick: MutableState<CatalogFeedDto?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val feed = items[index]
        CatalogPickerRow(
            feed = feed,
            alreadyAdded = feed.id in alreadyAddedSourceIds,
            isAdding = adding.value && pendingPick.value?.id == feed.id,
            onPick = remember(alreadyAddedSourceIds, feed) {
                CatalogPickAction(alreadyAddedSourceIds, feed, adding, pendingPick)
            },
        )
    }
}
