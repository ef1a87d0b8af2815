package alsarix.admin.ui

import alsarix.admin.network.CatalogFeedDto

/**
 * Returning null gives no explicit key, so items are keyed by position.
 */
internal val PickerItemsADefaultKey: (CatalogFeedDto) -> Nothing? = { null }
