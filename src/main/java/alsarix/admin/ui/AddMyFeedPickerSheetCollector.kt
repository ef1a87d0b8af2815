/*
 * Loads the next catalog page each time the collected flow emits, merging the results into shared
 * Compose state. An emit is dropped while a load is running or when no pages remain. The
 * generation read before the request lets a newer load take over, so this load's page, error and
 * loading reset are then skipped.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.CatalogFeedDto
import alsarix.admin.network.MyFeedsApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.FlowCollector

internal class AddMyFeedPickerSheetCollector(
    private val api: MyFeedsApi,
    private val pageSize: Int,
    private val unknownErr: String,
    private val hasMore: MutableState<Boolean>,
    private val loading: MutableState<Boolean>,
    private val pageIndex: MutableState<Int>,
    private val loadGeneration: MutableState<Int>,
    private val debouncedSearch: MutableState<String>,
    private val items: MutableState<List<CatalogFeedDto>>,
    private val error: MutableState<String?>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!hasMore.value || loading.value) {
            return
        }
        loading.value = true
        val nextPage = pageIndex.value + 1
        // Checked again after the request; a mismatch means another load now owns the shared
        // state.
        val requestGeneration = loadGeneration.value
        try {
            val q = debouncedSearch.value.takeIf { it.isNotBlank() }
            val page = api.catalogSearch(nextPage, pageSize, q)
            // A newer load started meanwhile; drop this stale page.
            if (requestGeneration != loadGeneration.value) {
                return
            }
            // distinctBy keeps the first occurrence, so a row repeated across pages appears once.
            items.value = (items.value + page.items).distinctBy { it.id }
            pageIndex.value = nextPage
            // With pageIndex 2, pageSize 20 and totalCount 45, 40 < 45 so more remain; page 3
            // gives 60, which stops paging.
            hasMore.value = page.pageIndex * page.pageSize < page.totalCount
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            if (requestGeneration == loadGeneration.value) {
                error.value = e.uiErrorOrThrow() ?: unknownErr
            }
        } finally {
            if (requestGeneration == loadGeneration.value) {
                loading.value = false
            }
        }
    }
}
