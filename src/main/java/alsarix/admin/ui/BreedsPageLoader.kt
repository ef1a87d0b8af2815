package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.AnimalRaceDto
import alsarix.admin.network.AnimalRacesApi
import alsarix.admin.network.PaginatedDto

/** Paged search; a blank search text is sent as no filter. */
suspend fun loadBreedsPage(
    api: AnimalRacesApi,
    debouncedSearch: MutableState<String>,
    pageIndex: Int,
    pageSize: Int,
): PaginatedDto<AnimalRaceDto> {
    // The value is read once, so the request uses a single snapshot of the search text.
    val s = debouncedSearch.value
    // Whitespace-only text also counts as blank and is sent as null.
    return api.searchPaged(pageIndex, pageSize, s.ifBlank { null })
}
