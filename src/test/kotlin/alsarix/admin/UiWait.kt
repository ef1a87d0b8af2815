/*
 * Test helpers that wait on the wall clock while driving the Compose test clock, plus a runner
 * whose dispatcher queues the screens' effects on that clock.
 */
package alsarix.admin

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.SkikoComposeUiTest
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.unit.Density
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.test.StandardTestDispatcher

/**
 * Waits, by the wall clock, until [condition] holds. The library's `waitUntil` (1.7.3) never
 * times out, so a failing test would hang instead of failing.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.await(what: String, timeoutMillis: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // The condition is tested before anything else, so one that already holds returns without
    // advancing the clock.
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting for $what" }
        // Each round moves the test clock one frame so queued effects and recompositions run, then
        // sleeps so the server threads can answer.
        mainClock.advanceTimeByFrame()
        Thread.sleep(10)
    }
}

/** Waits until a node shows [text]. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
    await("'$text'") { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/**
 * `runComposeUiTest` with the screens' effects queued on the test clock, so they run on the UI
 * thread as under the app's Swing dispatcher. The library's default dispatcher is unconfined: an
 * effect then resumes after an API call on the network thread, and a state write that races the
 * composition can be lost, so the screen never shows it.
 */
@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
fun runAppUiTest(block: ComposeUiTest.() -> Unit) {
    // The test window is 1024 by 768 at density 1. StandardTestDispatcher holds effects until the
    // clock advances, which await does on every round.
    SkikoComposeUiTest(1024, 768, EmptyCoroutineContext, Density(1f), null, StandardTestDispatcher()).runTest(block)
}
