/*
 * Fetches one page of plan templates, reading the search text and scope filter from their states
 * when the call runs.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.PaginatedDto
import alsarix.admin.network.PlanTemplateDto
import alsarix.admin.network.PlanTemplateScope
import alsarix.admin.network.PlanTemplatesApi

internal suspend fun fetchPlanTemplatesPage(
    api: PlanTemplatesApi,
    debouncedSearch: MutableState<String>,
    filter: MutableState<PlanTemplateScope?>,
    pageIndex: Int,
    pageSize: Int,
): PaginatedDto<PlanTemplateDto> {
    // A blank search term is sent as no search at all
    val search = debouncedSearch.value.takeIf { it.isNotBlank() }
    // The filter value goes through unchanged, so a null scope is sent as null next to the page
    // index and size.
    return api.list(
        pageIndex,
        pageSize,
        search,
        filter.value,
    )
}
