package alsarix.admin

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class AppStartTest {
    @Test
    fun theAppShowsTheStablesOfTheBackend() = TestBackend().use { b ->
        b.stable(b.user("Anna"), "Oak Farm")
        runComposeUiTest {
            setContent { b.App() }
            awaitText("Owner: Test Anna")
        }
    }
}
