/*
 * Fetches one page of plan templates filtered by the current debounced search text, and clears the
 * shared error state once the request returns.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.PaginatedDto
import alsarix.admin.network.PlanTemplateDto
import alsarix.admin.network.PlanTemplatesApi

suspend fun loadTemplatePage(
    templatesApi: PlanTemplatesApi,
    debouncedTemplateSearch: MutableState<String>,
    error: MutableState<String?>,
    pageIndex: Int,
    pageSize: Int,
): PaginatedDto<PlanTemplateDto> {
    val search = debouncedTemplateSearch.value
    // A blank search term is sent as no filter at all.
    val result = templatesApi.list(
        pageIndex,
        pageSize,
        search.ifBlank { null },
    )
    // This runs only after list returns normally; if list throws, the exception propagates and any
    // earlier error message stays set.
    error.value = null
    return result
}
