/*
 * Runs PlanTemplatesScreen on its own against TestBackend. It covers scope chips and search
 * narrowing the list, creating a user template with one action, editing a name and an action's
 * day, and a refused create. Templates are made and read back through templatesApi with
 * runBlocking, so the assertions check what the backend holds as well as what is shown.
 */
package alsarix.admin.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import alsarix.admin.TestBackend
import alsarix.admin.await
import alsarix.admin.awaitText
import alsarix.admin.network.CreateOrUpdatePlanTemplateActionDto as Action
import alsarix.admin.network.CreatePlanTemplateRequest
import alsarix.admin.runAppUiTest
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class PlanTemplatesScreenTest {
    /**
     * hasText also matches a field's current value, so a field can be found by its label or by the
     * text it holds.
     */
    private fun ComposeUiTest.field(label: String) = onNode(hasSetTextAction() and hasText(label))

    /**
     * Polls until no node shows the text, since the list refreshes only after the request returns.
     */
    private fun ComposeUiTest.gone(text: String) = await("no '$text'") { onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * A null ownerId makes a system template; any id makes a user template owned by that user. The
     * backend refuses any other combination.
     */
    private fun TestBackend.template(name: String, ownerId: String? = null, vararg actions: Action) =
        runBlocking { templatesApi.create(CreatePlanTemplateRequest(name, "", ownerId == null, actions.toList(), ownerId)) }

    /** The screen, on a clock that moves only as [await] advances it, so a snackbar's timeout does not pass at once. */
    private fun ComposeUiTest.show(b: TestBackend) {
        // Set before setContent, so the clock is already frozen when the screen first composes.
        mainClock.autoAdvance = false
        setContent { PlanTemplatesScreen(b.templatesApi, b.adminApi) }
    }

    /**
     * Reads the first 50 templates with no scope filter, which is enough for these tests.
     */
    private fun TestBackend.templates() = runBlocking { templatesApi.list(1, 50, null).items }

    @Test
    fun scopeFilterAndSearchNarrowTheList() = TestBackend().use { b ->
        b.template("Spring plan")
        b.template("Anna plan", b.user("Anna").id)
        runAppUiTest {
            show(b)
            awaitText("2 templates")
            // isSelectable picks the User scope chip rather than some other "User" text.
            onNode(hasText("User") and isSelectable()).performClick()
            gone("Spring plan")
            awaitText("Anna plan")
            onNode(hasText("All") and isSelectable()).performClick()
            awaitText("Spring plan")
            onNodeWithText("Search templates").performTextInput("spring")
            gone("Anna plan")
            // The count follows the filtered list.
            awaitText("1 templates")
        }
    }

    @Test
    fun createsAUserTemplateWithAnAction() = TestBackend().use { b ->
        val marco = b.user("Marco")
        runAppUiTest {
            show(b)
            awaitText("No templates")
            onNodeWithText("New template").performClick()
            field("Name").performTextInput("Deworming")
            field("Find owner").performTextInput("marco")
            awaitText("Test Marco · marco@example.com")
            onNodeWithText("Test Marco · marco@example.com").performClick()
            awaitText("Owner: Test Marco · marco@example.com")
            onNodeWithText("Add action").performClick()
            field("Action").performTextInput("Dose")
            // Replaces the Day field's existing text instead of appending to it.
            field("Day").performTextReplacement("14")
            onNodeWithText("Save").performClick()
            // The backend must hold Deworming, owned by Marco, with the single action Dose on day
            // 14.
            await("created") { b.templates().any { it.name == "Deworming" && it.ownerUserId == marco.id && it.actions == listOf(Action("Dose", 14)) } }
            awaitText("Template created")
            awaitText("Deworming")
        }
    }

    @Test
    fun editsNameAndActions() = TestBackend().use { b ->
        b.template("Spring plan", null, Action("Vaccinate", 3))
        runAppUiTest {
            show(b)
            awaitText("Spring plan")
            onNodeWithText("Spring plan").performClick()
            awaitText("Vaccinate")
            field("Spring plan").performTextReplacement("Autumn plan")
            // The Vaccinate action's day field is found by its value "3".
            field("3").performTextReplacement("5")
            onNodeWithText("Save").performClick()
            await("updated") { b.templates().single().let { it.name == "Autumn plan" && it.actions == listOf(Action("Vaccinate", 5)) } }
            awaitText("Template updated")
            gone("Spring plan")
            awaitText("Autumn plan")
        }
    }

    @Test
    fun aRefusedCreateShowsTheServerErrorAndKeepsTheDialog() = TestBackend().use { b ->
        runAppUiTest {
            show(b)
            onNodeWithText("New template").performClick()
            field("Name").performTextInput("Orphan")
            onNodeWithText("Save").performClick()
            // No owner was chosen, so the backend refuses a user template and the screen shows its
            // message. The dialog stays open with its System template control, and nothing is
            // stored.
            awaitText("A user template needs ownerUserIdOverride")
            assertTrue(onAllNodesWithText("System template").fetchSemanticsNodes().isNotEmpty())
            assertTrue(b.templates().isEmpty())
        }
    }
}
