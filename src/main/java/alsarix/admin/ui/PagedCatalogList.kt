package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import amsadmin.composeapp.generated.resources.common_retry
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import alsarix.admin.network.PaginatedDto
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import org.jetbrains.compose.resources.stringResource

/**
 * Generic paginated vertical list. It owns fetching, paging, scroll-to-load-more, the
 * scroll reset, and the empty/loading/error/load-more footers. Callers supply the
 * [fetchPage] call, the [itemKey], the empty-state copy, and the per-item row.
 *
 * [pageSize] is the server page size.
 *
 * Whenever [searchKey] changes (or the user retries a failed first load), the list is
 * cleared, scrolled back to the top and page 1 is fetched again.
 */
@Composable
fun <T> PagedCatalogList(
    searchKey: String,
    fetchPage: suspend (page: Int, pageSize: Int) -> PaginatedDto<T>,
    itemKey: (T) -> Any,
    emptyIcon: ImageVector,
    emptyTitle: String,
    emptySubtitle: String,
    totalLabel: (total: Int) -> String,
    onError: (Throwable) -> Unit,
    // Called with the currently loaded items whenever they change.
    onItemsChanged: (List<T>) -> Unit = {},
    modifier: Modifier = Modifier,
    pageSize: Int = 50,
    itemContent: @Composable (item: T) -> Unit,
) {
    var items by remember { mutableStateOf<List<T>>(emptyList()) }
    // The last page fetched, 1-based; the next request is pageIndex + 1.
    var pageIndex by remember { mutableStateOf(1) }
    var totalCount by remember { mutableStateOf(0) }
    var loading by remember { mutableStateOf(true) }
    var loadingMore by remember { mutableStateOf(false) }
    // A failed first fetch, kept apart from a genuinely empty result so a retry can be offered.
    var initialLoadError by remember { mutableStateOf<Throwable?>(null) }
    // A failed "load more"; shown as a footer with its own retry.
    var loadMoreError by remember { mutableStateOf<Throwable?>(null) }
    var initialRetryKey by remember { mutableStateOf(0) }
    var loadMoreRetryKey by remember { mutableStateOf(0) }
    // Bumped on every page-1 reload; responses from an older generation are dropped.
    var loadGeneration by remember { mutableStateOf(0) }

    // Shared by the page-1 reset, the scroll-to-load-more trigger and the list itself.
    val listState = rememberLazyListState()

    // Keep the latest callback without restarting the effect.
    val currentOnItemsChanged by rememberUpdatedState(onItemsChanged)
    // Fires for each new list instance, including the empty list set on every reload, so callers
    // also see the clear.
    LaunchedEffect(items) {
        currentOnItemsChanged(items)
    }

    // Reload page 1 on entry, on every search change and on retry.
    LaunchedEffect(searchKey, initialRetryKey) {
        // Bumped before anything else, so a load-more still running from the previous generation
        // drops its response. A retry does not restart the scroll effect, so this check is the
        // only thing that discards that response.
        loadGeneration++
        val requestGeneration = loadGeneration
        loading = true
        loadingMore = false
        initialLoadError = null
        loadMoreError = null
        items = emptyList()
        pageIndex = 1
        totalCount = 0
        // Scrolls only when not already at the top.
        if (listState.firstVisibleItemIndex != 0 ||
            listState.firstVisibleItemScrollOffset != 0
        ) {
            listState.scrollToItem(0)
        }
        try {
            val paged = fetchPage(1, pageSize)
            if (requestGeneration == loadGeneration) {
                items = paged.items
                totalCount = paged.totalCount
            }
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling this effect on a search change or retry is not shown or
            // reported as a load failure.
            throw cancellation
        } catch (failure: Throwable) {
            if (requestGeneration == loadGeneration) {
                initialLoadError = failure
                onError(failure)
            }
        } finally {
            // Only the current generation clears the flag; a newer reload already set it and still
            // owns it.
            if (requestGeneration == loadGeneration) {
                loading = false
            }
        }
    }

    // Load the next page when the user scrolls near the end. The trigger combines the last
    // visible index, the loaded item count, the load-more retry key and the loading flag, so
    // a Retry tap re-fires it even when the scroll position is unchanged.
    LaunchedEffect(listState, searchKey) {
        snapshotFlow {
            val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            // The loading flag is included so that page 1 finishing re-runs the check. items.size
            // is included so a short first page that already fills the screen still triggers the
            // next page.
            listOf(lastVisible, items.size, loadMoreRetryKey, if (loading) 1 else 0)
        }.distinctUntilChanged().collect { (lastVisible, loadedCount, _, loadingFlag) ->
            if (loadingFlag == 1 || loadingMore || loadMoreError != null) return@collect
            // Stops paging once the server total is reached. With a total of 0, no further page is
            // ever requested.
            if (loadedCount >= totalCount) return@collect
            // Index 0 is the total header, so the last loaded row sits at index loadedCount.
            if (lastVisible < loadedCount) return@collect

            // Captured before the fetch, so a page that arrives after a reset is not appended to
            // the new search's list.
            val requestGeneration = loadGeneration
            loadingMore = true
            try {
                val paged = fetchPage(pageIndex + 1, pageSize)
                if (requestGeneration == loadGeneration) {
                    // Rows whose key is already loaded, or that repeat within the page, are
                    // dropped because LazyColumn keys must be unique. Example: loaded keys {a, b}
                    // and a page [b, c, c] append only [c].
                    val knownKeys = items.map(itemKey).toHashSet()
                    items = items + paged.items.filter { knownKeys.add(itemKey(it)) }
                    totalCount = paged.totalCount
                    // Advanced only on success, so a retry asks for the same page again. It also
                    // advances when every row was a duplicate.
                    pageIndex += 1
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (failure: Throwable) {
                if (requestGeneration == loadGeneration) {
                    loadMoreError = failure
                    onError(failure)
                }
            } finally {
                if (requestGeneration == loadGeneration) {
                    loadingMore = false
                }
            }
        }
    }

    Box(modifier.fillMaxSize()) {
        // Progress bar while the next page is loading.
        if (loadingMore) {
            LinearProgressIndicator(Modifier.fillMaxWidth().align(Alignment.TopCenter))
        }
        when {
            loading && items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                AmsLoadingIndicator()
            }
            // Initial fetch failed and there is nothing to show: surface the error with a retry
            // button instead of the empty state.
            initialLoadError != null && items.isEmpty() -> Box(
                Modifier.fillMaxSize().padding(24.dp),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        text = initialLoadError?.message ?: stringResource(Res.string.common_error_generic),
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(onClick = { initialRetryKey++ }) { Text(stringResource(Res.string.common_retry)) }
                }
            }
            !loading && items.isEmpty() -> EmptyCatalogState(emptyIcon, emptyTitle, emptySubtitle)
            else -> LazyColumn(
                Modifier.fillMaxSize().listReveal(),
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // This header occupies index 0, which shifts every row down by one. The load-more
                // trigger's index comparison depends on that shift.
                item(key = "__total__") {
                    Text(
                        totalLabel(totalCount),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.padding(vertical = 4.dp),
                    )
                }
                itemsIndexed(items, key = { _, item -> itemKey(item) }) { _, item ->
                    itemContent(item)
                }
                // The loading and error footers are exclusive: a load-more starts only while
                // loadMoreError is null.
                if (loadingMore) {
                    item(key = "__loading_more__") {
                        Box(Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) {
                            AmsLoadingIndicator()
                        }
                    }
                } else if (loadMoreError != null) {
                    item(key = "__load_more_error__") {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = loadMoreError?.message ?: stringResource(Res.string.common_error_generic),
                                color = MaterialTheme.colorScheme.error,
                            )
                            // Clearing the error alone would not re-run the check, because the
                            // snapshot block never reads it. The key bump changes the emitted
                            // tuple so distinctUntilChanged lets it through.
                            TextButton(
                                onClick = {
                                    loadMoreError = null
                                    loadMoreRetryKey++
                                },
                            ) { Text(stringResource(Res.string.common_retry)) }
                        }
                    }
                }
            }
        }
    }
}
