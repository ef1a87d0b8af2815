/*
 * Draws one feed row of a picker; tapping a feed not yet added stores it in the shared pending
 * pick and raises the shared adding flag, which also marks that row selected.
 */
package alsarix.admin.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import alsarix.admin.network.CatalogFeedDto

// Renders one catalog feed row of the "add my feed" picker list.
internal class AddMyFeedPickerItem(
    private val items: List<CatalogFeedDto>,
    private val alreadyAddedSourceIds: Set<String>,
    private val adding: MutableState<Boolean>,
    private val pendingPick: MutableState<CatalogFeedDto?>,
) {
    @Composable
    operator fun invoke(itemsScope: LazyItemScope, index: Int) {
        val dto = items[index]
        val added = dto.id in alreadyAddedSourceIds
        // Only the feed currently being added is shown as selected.
        val isSelected = adding.value && pendingPick.value?.id == dto.id
        CatalogPickerRow(
            dto,
            added,
            isSelected,
            remember(alreadyAddedSourceIds, dto) {
                {
                    // Ignores taps while an add is already running.
                    if (dto.id !in alreadyAddedSourceIds && !adding.value) {
                        pendingPick.value = dto
                        adding.value = true
                    }
                }
            },
        )
    }
}
