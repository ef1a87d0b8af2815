/*
 * Maps a lazy-list index to the key the supplied function computes for that feed.
 */
package alsarix.admin.ui

import alsarix.admin.network.CatalogFeedDto

internal class PickerItemsAIndexKey(
    private val key: (CatalogFeedDto) -> Any,
    private val items: List<CatalogFeedDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
