/*
 * Animates the pager to the page whose index equals the selected sub-tab's ordinal.
 */
package alsarix.admin.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal suspend fun scrollToSubTab(
    pagerState: PagerState,
    subTab: MutableState<ScanSubTab>,
) {
    val target = subTab.value.ordinal
    // A nonzero offset means the pager rests between pages, so it still scrolls even when
    // currentPage already matches.
    if (pagerState.currentPage != target || pagerState.currentPageOffsetFraction != 0f) {
        pagerState.animateScrollToPage(target)
    }
}
