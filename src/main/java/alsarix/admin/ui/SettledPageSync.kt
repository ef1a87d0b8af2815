/*
 * Keeps the selected sub-tab in step with the pager by observing its settled page and mapping each
 * index to a tab.
 */
package alsarix.admin.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow

internal suspend fun settledPageSync(
    pagerState: PagerState,
    subTab: MutableState<ScanSubTab>,
) {
    snapshotFlow { pagerState.settledPage }.collect(SubTabFlowCollector(subTab))
}
