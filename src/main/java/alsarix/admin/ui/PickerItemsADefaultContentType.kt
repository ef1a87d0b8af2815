package alsarix.admin.ui

import alsarix.admin.network.CatalogFeedDto

/**
 * Returning null gives every item the same content type.
 */
internal val PickerItemsADefaultContentType: (CatalogFeedDto) -> Nothing? = { null }
