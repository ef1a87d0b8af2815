/*
 * Finishes a pick started in the feed picker with one add request. It is called from the picker's
 * effect that is keyed on adding.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.CatalogFeedDto
import alsarix.admin.network.MyFeedDto
import alsarix.admin.network.MyFeedsApi

/**
 * Sends the add that a pick in the picker asked for. The added feed joins [myFeeds], so its row
 * shows as added; a refusal shows in [error]. Either way [adding] ends, so the next pick is taken.
 */
internal suspend fun addPickedFeed(
    api: MyFeedsApi,
    pick: CatalogFeedDto,
    myFeeds: MutableState<List<MyFeedDto>>,
    adding: MutableState<Boolean>,
    error: MutableState<String?>,
    errorGeneric: String,
) {
    try {
        // The returned feed is appended as a new list, so the picker recomposes and that row shows
        // as added.
        myFeeds.value += api.add(pick.id)
    } catch (e: Exception) {
        // Cancellation and faults of the app itself are thrown on by uiErrorOrThrow.
        error.value = e.uiErrorOrThrow() ?: errorGeneric
    } finally {
        // This sits in finally, so adding also ends when the call is cancelled or an error is
        // thrown on.
        adding.value = false
    }
}
