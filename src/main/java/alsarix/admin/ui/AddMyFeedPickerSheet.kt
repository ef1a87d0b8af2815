/*
 * Builds the dialog for adding catalog feeds to the user's own list. Typed text waits 300 ms
 * before it becomes debouncedSearch. Each settled search resets the paging states and asks the
 * collector for the first page, and scrolling near the end asks it for more. The paging states are
 * owned here but written by the collector, which receives them once when it is created. Rows get
 * adding and pendingPick; when adding turns true with a pick set, the effect keyed on adding sends
 * the pick through addPickedFeed, which clears adding when it is done.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.CatalogFeedDto
import alsarix.admin.network.MyFeedDto
import alsarix.admin.network.MyFeedsApi
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

/**
 * The "add my feed" sheet: a debounced search over the feeds catalog, paged in as the list nears
 * its end. A tap on a feed not yet in [myFeeds] adds it at once.
 */
@Composable
fun AddMyFeedPickerSheet(feedsApi: MyFeedsApi, myFeeds: MutableState<List<MyFeedDto>>, onDismiss: () -> Unit) {
    // This is read here as a plain string, so that the collector and addPickedFeed, which run
    // outside composition, can show it.
    val errorGeneric = stringResource(Res.string.common_error_generic)
    val search = remember { mutableStateOf("") }
    val debouncedSearch = remember { mutableStateOf("") }
    val items = remember { mutableStateOf<List<CatalogFeedDto>>(emptyList()) }
    val hasMore = remember { mutableStateOf(true) }
    val loading = remember { mutableStateOf(false) }
    val pageIndex = remember { mutableStateOf(0) }
    // This counts searches. Each new search bumps it, so the collector can tell pages of an older
    // search from current ones.
    val loadGeneration = remember { mutableStateOf(0) }
    val error = remember { mutableStateOf<String?>(null) }
    val adding = remember { mutableStateOf(false) }
    // This holds the feed last tapped. It is read only when adding turns true.
    val pendingPick = remember { mutableStateOf<CatalogFeedDto?>(null) }
    val listState = rememberLazyListState()
    // The collector is built once and keeps, for the life of the sheet, the states it was handed.
    // The near-end effect is keyed on it.
    val collector = remember {
        AddMyFeedPickerSheetCollector(
            feedsApi, 20, errorGeneric, hasMore, loading, pageIndex, loadGeneration, debouncedSearch, items, error,
        )
    }

    // Each keystroke cancels the waiting effect and starts a new one, so only text left unchanged
    // for 300 ms reaches debouncedSearch. Because the text is trimmed, adding a trailing space
    // gives an equal value and starts no new search.
    LaunchedEffect(search.value) {
        delay(300)
        debouncedSearch.value = search.value.trim()
    }
    // This also runs on first composition with an empty search, which loads the unfiltered first
    // page.
    LaunchedEffect(debouncedSearch.value) {
        // A new search starts over from page 1. The bumped generation drops pages still on their
        // way, and since the collector leaves a stale load's flag set, loading is cleared here.
        loadGeneration.value++
        items.value = emptyList()
        pageIndex.value = 0
        hasMore.value = true
        loading.value = false
        error.value = null
        collector.emit(true)
    }
    LaunchedEffect(collector) {
        // The count is part of the value, so a page that still leaves the end in view asks again.
        snapshotFlow {
            // With no rows on screen the index is -1. With no items, -1 >= -5 holds, so an empty
            // list counts as near its end. Example: with 40 items, showing row 35 or beyond asks
            // for more.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            (last >= items.value.size - 5) to items.value.size
        }.collect { (nearEnd, _) -> if (nearEnd) collector.emit(true) }
    }
    // Keyed on adding, this runs when a pick turns adding true. It runs again when addPickedFeed
    // turns adding false, and that run finds adding false and does nothing.
    LaunchedEffect(adding.value) {
        val pick = pendingPick.value
        if (adding.value && pick != null) addPickedFeed(feedsApi, pick, myFeeds, adding, error, errorGeneric)
    }

    // The best matches of the text the rows were fetched for come first; sortedBy keeps ties in
    // the server's order.
    val shown = remember(items.value, debouncedSearch.value) {
        items.value.sortedBy { CatalogSearch.rank(debouncedSearch.value, it.name) }
    }
    // This is the sourceId of every feed already added, gathered into a set so that rows can look
    // it up quickly.
    val addedIds = remember(myFeeds.value) { myFeeds.value.mapTo(HashSet()) { it.sourceId } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Add feed") },
        text = {
            Column {
                OutlinedTextField(search.value, { search.value = it }, label = { Text("Search feeds") }, singleLine = true)
                // A failed load or add shows above the list, and the next settled search clears
                // it.
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // listState must be the same state the near-end effect reads, or scrolling would
                // never ask for more pages.
                LazyColumn(Modifier.heightIn(max = 400.dp), listState) {
                    // The row renderer is rebuilt on each composition from the current rows and
                    // states, and the items call runs it once per index.
                    val row = AddMyFeedPickerItem(shown, addedIds, adding, pendingPick)
                    items(
                        shown.size,
                        key = PickerItemsAIndexKey({ it.id }, shown),
                        // Every row is of one type.
                        contentType = PickerItemsAIndexContentType(PickerItemsADefaultContentType, shown),
                    ) { index -> row(this, index) }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
