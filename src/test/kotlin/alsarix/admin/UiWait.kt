package alsarix.admin

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText

/**
 * Waits, by the wall clock, until [condition] holds. The library's `waitUntil` (1.7.3) never
 * times out, so a failing test would hang instead of failing.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}

/** Waits until a node shows [text]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
    await("'$text'") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
