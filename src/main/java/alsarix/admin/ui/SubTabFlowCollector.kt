/*
 * Converts pager page indices into sub-tab selections, ignoring indices with no matching tab and
 * writing only when the selection actually changes.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

internal class SubTabFlowCollector(
    private val subTab: MutableState<ScanSubTab>,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val target = ScanSubTab.entries.getOrNull(value) ?: return
        if (subTab.value != target) {
            subTab.value = target
        }
    }
}
