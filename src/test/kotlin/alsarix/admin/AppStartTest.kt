/*
 * Checks that the full app, started against a fresh backend holding one stable, lists that stable
 * with its owner's name.
 */
package alsarix.admin

import androidx.compose.ui.test.ExperimentalTestApi
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun theAppShowsTheStablesOfTheBackend() = TestBackend().use { b ->
        b.stable(b.user("Anna"), "Oak Farm")
        runAppUiTest {
            setContent { b.App() }
            awaitText("Owner: Test Anna")
        }
    }
}
