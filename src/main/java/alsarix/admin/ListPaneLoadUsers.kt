/*
 * Fetches one page of users from the admin API using the search text and status filter that the
 * debounced states hold at call time.
 */
package alsarix.admin

import androidx.compose.runtime.MutableState

import alsarix.admin.network.AdminApi
import alsarix.admin.network.PaginatedDto
import alsarix.admin.network.UserSummary

internal class ListPaneLoadUsers(
    private val adminApi: AdminApi,
    private val debouncedSearch: MutableState<String>,
    private val debouncedStatusFilter: MutableState<String>
) {
    suspend operator fun invoke(pageIndex: Int, pageSize: Int): PaginatedDto<UserSummary> {
        // A blank search is sent as no search at all.
        val search = debouncedSearch.value.ifBlank { null }
        // The status filter is passed as it is, with no blank check, unlike the search.
        val status = debouncedStatusFilter.value
        return adminApi.listUsers(
            page = pageIndex,
            size = pageSize,
            search = search,
            statusFilter = status
        )
    }
}
