/*
 * Checks the breeds screen against a live backend: opening it from the app's rail, searching,
 * creating and editing a breed, and a create the server refuses. Seeding and checks go through the
 * races API, and breeds reads the first page of up to 50.
 */
package alsarix.admin.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import alsarix.admin.TestBackend
import alsarix.admin.await
import alsarix.admin.awaitText
import alsarix.admin.network.AnimalRaceUpsertRequest
import alsarix.admin.runAppUiTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class BreedsScreenTest {
    private fun TestBackend.breed(name: String) = runBlocking { racesApi.create(AnimalRaceUpsertRequest(name)) }

    private fun TestBackend.breeds() = runBlocking { racesApi.searchPaged(1, 50, null) }.items

    @Test
    fun theRailOpensBreedsAndSearchNarrowsThem() = TestBackend().use { b ->
        listOf("Holstein", "Jersey", "Angus").forEach { b.breed(it) }
        runAppUiTest {
            setContent { b.App() }
            // Breeds is clicked in the full app's navigation rail, not in a screen composed on its
            // own.
            onNodeWithText("Breeds").performClick()
            awaitText("3 breeds")
            // Even padded with spaces and in lower case, the query still finds only Jersey.
            onNodeWithText("Search breeds").performTextInput(" jer ")
            awaitText("1 breeds")
            awaitText("Jersey")
            assertEquals(0, onAllNodesWithText("Holstein").fetchSemanticsNodes().size)
        }
    }

    @Test
    fun createsABreedAndListsIt() = TestBackend().use { b ->
        runAppUiTest {
            setContent { BreedsScreen(b.racesApi) }
            awaitText("No breeds")
            onNodeWithText("New breed").performClick()
            onNode(hasSetTextAction() and hasText("Name")).performTextInput("Fleckvieh")
            onNodeWithText("Create").performClick()
            // The server must hold exactly one breed, named Fleckvieh.
            await("created") { b.breeds().map { it.name } == listOf("Fleckvieh") }
            awaitText("1 breeds")
            // Cancel being gone means the dialog has closed.
            await("closed") { onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun editsABreedAndListsTheNewName() = TestBackend().use { b ->
        val r = b.breed("Jersy")
        runAppUiTest {
            setContent { BreedsScreen(b.racesApi) }
            awaitText("Jersy")
            onNodeWithText("Jersy").performClick()
            onNode(hasSetTextAction() and hasText("Name")).performTextReplacement("Jersey")
            onNodeWithText("Save").performClick()
            // Comparing with a copy of r means the id and other fields match and only the name
            // changed, so Save updated the breed rather than creating one.
            await("updated") { b.breeds() == listOf(r.copy(name = "Jersey")) }
            await("listed") { onAllNodesWithText("Cancel").fetchSemanticsNodes().isEmpty() }
            awaitText("Jersey")
        }
    }

    @Test
    fun aRefusedCreateShowsTheServerTextAndKeepsTheDialog() = TestBackend().use { b ->
        b.breed("Angus")
        runAppUiTest {
            setContent { BreedsScreen(b.racesApi) }
            awaitText("Angus")
            onNodeWithText("New breed").performClick()
            // This name differs from Angus only in case, and the server refuses it with the text
            // awaited below.
            onNode(hasSetTextAction() and hasText("Name")).performTextInput("angus")
            // The clock stands still, so the snackbar waits to be seen instead of timing out at once.
            mainClock.autoAdvance = false
            onNodeWithText("Create").performClick()
            awaitText("The breed angus already exists")
            // Cancel still exists, so the dialog stayed open, and the server still has just one
            // breed.
            onNodeWithText("Cancel").assertExists()
            assertEquals(1, b.breeds().size)
        }
    }
}
