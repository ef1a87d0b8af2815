/*
 * UI tests that run the whole app against a TestBackend and check what happens while the admin
 * acts as a stable's owner. They cover which stables are listed, where a save lands, what a save
 * shows after the stable changed owner, and whether access chip changes reach the grant. Each test
 * seeds users and stables, opens the owner's editor through actFor, drives the UI, then waits on
 * the backend or the screen for the expected state.
 */
package alsarix.admin

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import alsarix.stubs.getStable
import alsarix.stubs.transferStable
import alsarix.stubs.userGrants
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * ComposeUiTest belongs to the experimental Compose test API, hence the opt-in.
 */
@OptIn(ExperimentalTestApi::class)
class ActingOwnerScreenTest {
    /** Clicks the stable's row in the app's stables list, which acts as its owner and opens its editor. */
    private fun ComposeUiTest.actFor(b: TestBackend, stable: String) {
        setContent { b.App() }
        awaitText(stable)
        // Takes the first node with the name, since the name can appear in more than one node.
        onAllNodesWithText(stable)[0].performClick()
        // Waiting for "Acting as" and then "Save" makes sure the editor is open before the test
        // goes on.
        awaitText("Acting as", substring = true)
        awaitText("Save")
    }

    @Test
    fun aRowClickActsAsTheOwnerUntilTheSessionEnds() = TestBackend().use { b ->
        val anna = b.user("Anna")
        b.stable(anna, "Oak Farm")
        b.stable(anna, "Elm Farm")
        b.stable(b.user("Marco"), "Hill Stable")
        runAppUiTest {
            actFor(b, "Oak Farm")
            awaitText("Acting as Test Anna")
            awaitText("Elm Farm")
            // Marco's stable is missing while acting as Anna and comes back once the session ends.
            assertTrue(onAllNodesWithText("Hill Stable").fetchSemanticsNodes().isEmpty())
            onNodeWithText("End session").performClick()
            awaitText("Hill Stable")
        }
    }

    @Test
    fun aSaveWhileActingLandsOnTheOwnersStable() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        runAppUiTest {
            actFor(b, "Oak Farm")
            // The name field is found as the editable node that holds the current name, because
            // the title shows the same text.
            onNode(hasSetTextAction() and hasText("Oak Farm")).performTextReplacement("Oak Barn")
            onNodeWithText("Save").performClick()
            await("saved") { b.backend.getStable(oak.id, oak.ownerUserId).name == "Oak Barn" }
            // The list row and the editor's title both show the new name.
            await("listed") { onAllNodesWithText("Oak Farm").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aSaveAfterTheStableChangedHandsShowsTheRefusal() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        val marco = b.user("Marco")
        runAppUiTest {
            actFor(b, "Oak Farm")
            // The transfer happens on the backend behind the open editor, so the screen still
            // treats Anna as the owner when Save is clicked.
            b.backend.transferStable(oak.id, marco.id)
            // With the clock advancing by itself, every idle wait would run out the snackbar's time.
            mainClock.autoAdvance = false
            onNodeWithText("Save").performClick()
            awaitText("Only the owner of Oak Farm may do this")
        }
    }

    @Test
    fun anAccessChangeWhileActingLandsOnTheGrant() = TestBackend().use { b ->
        val oak = b.stable(b.user("Anna"), "Oak Farm")
        val marco = b.user("Marco")
        // Marco starts with only the registry grant, given before the app starts, so his row and
        // chips are there when the editor opens.
        runBlocking { b.adminApi.grantStableAccess(marco.id, oak.id, true, false, false, false, false, false, false) }
        runAppUiTest {
            actFor(b, "Oak Farm")
            awaitText("Test Marco")
            onNodeWithText("Manage groups").performClick()
            await("granted") { b.backend.userGrants(marco.id).single().canManageGroups }
            // Opened again, the chips show the server's grant, so the next one keeps the first change.
            onNodeWithContentDescription("Close editor").performClick()
            onAllNodesWithText("Oak Farm")[0].performClick()
            await("reloaded") { onAllNodes(hasText("Manage groups") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Run herd checks").performClick()
            // Both flags must be set. The second click sends all seven values, so chips still
            // missing the first change would have cleared it.
            await("kept") { b.backend.userGrants(marco.id).single().let { it.canRunHerdChecks && it.canManageGroups } }
        }
    }
}
