/*
 * Checks that PagedCatalogList offers Retry both when its first page fails and when a later page
 * fails, and that each retry loads the page.
 */
package alsarix.admin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import alsarix.admin.awaitText
import alsarix.admin.network.PaginatedDto
import alsarix.admin.runAppUiTest
import kotlin.test.Test

@OptIn(ExperimentalTestApi::class)
class PagedCatalogListTest {
    @Test
    fun aFailedFirstLoadAndAFailedNextPageEachOfferRetry() = runAppUiTest {
        // Pages 1 and 2 each fail once. remove returns true only the first time, so every retry
        // succeeds.
        val failing = mutableSetOf(1, 2)
        setContent {
            PagedCatalogList(
                searchKey = "",
                fetchPage = { page, size ->
                    if (failing.remove(page)) error("page $page is down")
                    val all = listOf("item 1", "item 2", "item 3")
                    PaginatedDto(all.drop((page - 1) * size).take(size), page, size, all.size)
                },
                itemKey = { it },
                emptyIcon = Icons.Filled.Home,
                emptyTitle = "none",
                emptySubtitle = "",
                totalLabel = { "$it in all" },
                onError = {},
                pageSize = 2,
            ) { Text(it) }
        }
        awaitText("page 1 is down")
        onNodeWithText("Retry").performClick()
        // The total comes from page 1's reply. With pageSize 2, "item 3" lives on page 2, whose
        // first load fails next.
        awaitText("3 in all")
        awaitText("page 2 is down")
        onNodeWithText("Retry").performClick()
        awaitText("item 3")
    }
}
