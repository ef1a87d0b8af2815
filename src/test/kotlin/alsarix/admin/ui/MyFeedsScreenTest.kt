/*
 * Tests adding feeds from the catalog in two ways. One goes through the app, from a stable's Feeds
 * screen into the Add feed sheet, and checks search order, the backend's stored feeds and the
 * Added mark. The other drives the sheet's page collector directly. It checks that the collector
 * pages until nothing is left and drops a page from an outdated search generation.
 */
package alsarix.admin.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import alsarix.admin.TestBackend
import alsarix.admin.await
import alsarix.admin.awaitText
import alsarix.admin.network.CatalogFeedDto
import alsarix.admin.runAppUiTest
import alsarix.stubs.StubSeed
import alsarix.stubs.listMyFeeds
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class MyFeedsScreenTest {
    /**
     * Two of the three names contain "oats". The backend sorts search results by name, so "Barley
     * oats" comes before "Oats" in the server's reply.
     */
    private val catalog = StubSeed(
        catalogFeeds = listOf(CatalogFeedDto("f-hay", "Meadow hay"), CatalogFeedDto("f-barley", "Barley oats"), CatalogFeedDto("f-oats", "Oats")),
    )

    @Test
    fun aFeedPickedInTheSheetIsAddedToTheOwnersFeeds() = TestBackend(catalog).use { b ->
        val anna = b.user("Anna")
        b.stable(anna, "Oak Farm")
        runAppUiTest {
            setContent { b.App() }
            awaitText("Oak Farm")
            onAllNodesWithText("Oak Farm")[0].performClick()
            awaitText("Acting as", substring = true)
            onNodeWithText("Feeds").performClick()
            onNodeWithText("Add feed").performClick()
            awaitText("Meadow hay")
            onNode(hasSetTextAction() and hasText("Search feeds")).performTextInput("oats")
            // "Meadow hay" lacks "oats"; once it is gone, the list shows the search results.
            await("searched") { onAllNodesWithText("Meadow hay").fetchSemanticsNodes().isEmpty() }
            // The exact match goes above the server's alphabetical first.
            assertTrue(onNodeWithText("Oats").getBoundsInRoot().top < onNodeWithText("Barley oats").getBoundsInRoot().top)
            onNodeWithText("Oats").performClick()
            // Anna's own feeds in the backend must hold exactly the catalog feed f-oats.
            await("added") { b.backend.listMyFeeds(anna.id).map { it.sourceId } == listOf("f-oats") }
            await("shown as added") { onAllNodesWithContentDescription("Added").fetchSemanticsNodes().size == 1 }
            onNodeWithText("Close").performClick()
            // Closing the sheet leaves the owner's feed list, where the added Oats shows.
            await("closed") { onAllNodesWithText("Barley oats").fetchSemanticsNodes().isEmpty() }
            awaitText("Oats")
        }
    }

    @Test
    fun theCollectorPagesToTheLastPageAndDropsAStaleGenerationsPage() = TestBackend(catalog).use { b ->
        val hasMore = mutableStateOf(true)
        val page = mutableStateOf(0)
        val generation = mutableStateOf(0)
        val items = mutableStateOf(emptyList<CatalogFeedDto>())
        // Page size 2 over three catalog feeds, so the full list needs two pages. The test reads
        // back hasMore, page, generation and items.
        val collector = AddMyFeedPickerSheetCollector(
            b.feedsApi, 2, "", hasMore, mutableStateOf(false), page, generation, mutableStateOf(""), items, mutableStateOf(null),
        )
        runBlocking {
            // The third trigger finds no page left.
            repeat(3) { collector.emit(true) }
            // Two pages give all three feeds in the server's name order, and page stops at 2, the
            // last page loaded.
            assertEquals(listOf("Barley oats", "Meadow hay", "Oats"), items.value.map { it.name })
            assertEquals(2, page.value)
            // Resets to a first-page state so the next load starts over.
            items.value = emptyList()
            page.value = 0
            hasMore.value = true
            // The load stops at its request; a new search's generation starts before the page lands.
            val load = launch(start = CoroutineStart.UNDISPATCHED) { collector.emit(true) }
            // Bumping generation while the load is suspended marks it as stale. Its page is thrown
            // away, so items stays empty.
            generation.value++
            load.join()
            assertEquals(emptyList(), items.value)
        }
    }
}
