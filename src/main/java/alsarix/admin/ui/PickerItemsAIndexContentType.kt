/*
 * Maps a lazy-list index to the content type the supplied function gives for that feed.
 */
package alsarix.admin.ui

import alsarix.admin.network.CatalogFeedDto

internal class PickerItemsAIndexContentType(
    private val contentType: (CatalogFeedDto) -> Any?,
    private val items: List<CatalogFeedDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
