/*
 * Runs StablesManagementScreen on its own against TestBackend. It covers creating a stable for an
 * owner picked from the user list, editing a stable, and filtering by name or owner. Each result
 * is checked in the backend through listAllStablesAllPages as well as on screen.
 */
package alsarix.admin.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import alsarix.admin.TestBackend
import alsarix.admin.await
import alsarix.admin.awaitText
import alsarix.admin.runAppUiTest
import kotlin.test.Test
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class StablesManagementScreenTest {
    /**
     * The first stable with that name across all pages. It is null until one exists, so await can
     * poll it.
     */
    private fun TestBackend.stableNamed(name: String) =
        runBlocking { adminApi.listAllStablesAllPages() }.firstOrNull { it.name == name }

    @Test
    fun createsAStableForTheChosenOwner() = TestBackend().use { b ->
        val marco = b.user("Marco")
        runAppUiTest {
            setContent { StablesManagementScreen(b.adminApi, b.stablesApi) }
            awaitText("Test Marco")
            onNode(hasSetTextAction() and hasText("Name")).performTextInput("Pine Farm")
            onNodeWithText("Test Marco").performClick()
            // Operations are typed as one comma-separated string. The check below expects them
            // stored split and trimmed.
            onNode(hasSetTextAction() and hasText("Operations (comma-separated)")).performTextInput("IT001, IT002")
            onNodeWithText("Create").performClick()
            await("created") { b.stableNamed("Pine Farm")?.let { it.ownerUserId == marco.id && it.operations == listOf("IT001", "IT002") } == true }
            awaitText("IT001, IT002")
        }
    }

    @Test
    fun updatesTheSelectedStable() = TestBackend().use { b ->
        b.stable(b.user("Anna"), "Oak Farm")
        runAppUiTest {
            setContent { StablesManagementScreen(b.adminApi, b.stablesApi) }
            awaitText("Oak Farm")
            // Oak Farm is the only stable, so the first Edit stable button opens it.
            onAllNodesWithContentDescription("Edit stable")[0].performClick()
            awaitText("Edit Oak Farm")
            // The name field is found by its current value, "Oak Farm".
            onNode(hasSetTextAction() and hasText("Oak Farm")).performTextReplacement("Oak Barn")
            onNode(hasSetTextAction() and hasText("Operations (comma-separated)")).performTextInput("IT009")
            onNodeWithText("Save").performClick()
            await("updated") { b.stableNamed("Oak Barn")?.operations == listOf("IT009") }
            // The New stable title showing again means the form has left edit mode after saving.
            awaitText("New stable")
        }
    }

    @Test
    fun filtersByNameOrOwner() = TestBackend().use { b ->
        b.stable(b.user("Anna", "Boake"), "Oak Farm")
        b.stable(b.user("Marco"), "Hill Stable")
        runAppUiTest {
            setContent { StablesManagementScreen(b.adminApi, b.stablesApi) }
            awaitText("Hill Stable")
            // The padded " oak " must still match Oak Farm, so the filter trims and ignores case.
            onNode(hasSetTextAction() and hasText("Filter by name or owner")).performTextInput(" oak ")
            await("filter") { onAllNodesWithText("Hill Stable").fetchSemanticsNodes().isEmpty() }
            awaitText("Oak Farm")
        }
    }
}
