package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.a11y_collapse
import amsadmin.composeapp.generated.resources.a11y_expand
import amsadmin.composeapp.generated.resources.all_stables_search
import amsadmin.composeapp.generated.resources.horse_count
import amsadmin.composeapp.generated.resources.member_count
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Searchable, paged list of all stables. Every MutableState belongs to the caller, so search text,
 * the loaded page and the inline editor selection outlive this pane.
 */
@Composable
private fun StablesListPane(
    search: MutableState<String>,
    debouncedSearch: MutableState<String>,
    adminApi: AdminApi,
    emptyTitle: String,
    emptySubtitle: String,
    totalLabelFmt: String,
    scope: CoroutineScope,
    errorGeneric: String,
    stablesReloadKey: MutableState<Int>,
    snackbarHostState: SnackbarHostState,
    stables: MutableState<List<AdminStableDto>>,
    inlineMode: Boolean,
    stablesApi: StablesApi,
    onStableClick: (AdminStableDto) -> Unit,
    editingAdmin: MutableState<AdminStableDto?>,
    editorLoadGeneration: MutableState<Int>,
    editingFull: MutableState<StableDto?>,
    editingLoading: MutableState<Boolean>,
    modifier: Modifier,
) {
    // Trimming means whitespace-only edits do not count as pending. For example, "oak " trims to
    // "oak", which equals a debounced "oak", so the list is kept rather than replaced by the
    // loader.
    val searchPending = search.value.trim() != debouncedSearch.value
    Column(
        modifier = modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SearchField(
            value = search.value,
            onValueChange = { search.value = it },
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            placeholder = Res.string.all_stables_search,
        )
        // The list is swapped for a loader until the debounced value catches up, so rows for an
        // old query are never shown under new search text.
        if (searchPending) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) { AmsLoadingIndicator() }
        } else {
        // The query key combines the search and the reload counter, so a new search
        // or a reload restarts paging from the first page.
        PagedCatalogList(
            queryKey = debouncedSearch.value + "|" + stablesReloadKey.value,
            loadPage = { page, pageSize ->
                adminApi.listAllStables(
                    search = debouncedSearch.value.ifBlank { null },
                    page = page,
                    pageSize = pageSize,
                )
            },
            itemKey = { it.id },
            emptyIcon = Icons.Filled.Home,
            emptyTitle = emptyTitle,
            emptySubtitle = emptySubtitle,
            totalCountLabel = { totalLabelFmt.replace("%d", it.toString()) },
            onError = { e ->
                scope.launch {
                    // A blank message falls back to the generic error text, so the snackbar is
                    // never empty.
                    val msg = userFacingMessage(e)
                    snackbarHostState.showSnackbar(msg.ifBlank { errorGeneric })
                }
            },
            onPage = { items -> stables.value = items },
            modifier = Modifier.weight(1f),
            pageSize = 30,
        ) { stable ->
            // In inline mode a tap loads the stable into the side editor; otherwise it
            // navigates to the stable.
            AdminStableCard(
                stable = stable,
                onClick = {
                    if (inlineMode) {
                        editingAdmin.value = stable
                        // Each tap takes a new generation number. If tap A gets 5 and tap B gets
                        // 6, A's response arriving later sees 6 and is dropped.
                        val generation = editorLoadGeneration.value + 1
                        editorLoadGeneration.value = generation
                        // The previous stable's full record is cleared before the load, so the
                        // editor cannot show it against the newly selected row.
                        editingFull.value = null
                        editingLoading.value = true
                        scope.launch {
                            // Failures are captured as a result so the generation check still runs
                            // before any error is shown.
                            val result = runCatching { stablesApi.getStable(stable.id) }
                            // A newer selection supersedes this load.
                            if (editorLoadGeneration.value != generation) return@launch
                            // The loading flag is only cleared by the current generation, so a
                            // superseded load cannot end a newer load's spinner.
                            editingLoading.value = false
                            result
                                .onSuccess { editingFull.value = it }
                                .onFailure { snackbarHostState.showSnackbar(errorGeneric) }
                        }
                    } else {
                        onStableClick(stable)
                    }
                },
            )
        }
        }
    }
}

/**
 * Row card for one stable. The expand state is owned by the caller and defaults to collapsed with
 * a no-op toggle.
 */
@Composable
private fun AdminStableCard(
    stable: AdminStableDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    isExpanded: Boolean = false,
    onToggleExpand: () -> Unit = {},
) {
    val kp = LocalKeyPadding.current
    AmsCard(
        modifier = modifier
            .fillMaxWidth()
            .testTag(TestTags.GlobalStables.row),
        onClick = onClick,
    ) {
        Row(
            modifier = Modifier.padding(kp.screenPadding).fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AmsAvatar(
                name = stable.name,
                imageUrl = stable.logoUrl,
                placeholderIcon = Icons.Filled.Home,
                size = 44.dp,
                modifier = Modifier.padding(end = kp.itemSpacing),
            )
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(kp.itemSpacing),
            ) {
                Text(stable.name, style = MaterialTheme.typography.titleMedium)
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(kp.cardSpacing),
                    verticalArrangement = Arrangement.spacedBy(kp.itemSpacing),
                ) {
                    // The chips are display-only and do nothing on click. n picks the plural form
                    // and count fills the number, so 1 and 2 horses get different wording.
                    AssistChip(
                        onClick = {},
                        label = { Text(pluralStringResource(Res.plurals.horse_count, n = stable.horseCount, count = stable.horseCount)) },
                    )
                    AssistChip(
                        onClick = {},
                        label = { Text(pluralStringResource(Res.plurals.member_count, n = stable.memberCount, count = stable.memberCount)) },
                    )
                }
            }
            // Expand toggle; when focused, the right arrow expands and the left arrow collapses.
            IconButton(
                onClick = onToggleExpand,
                modifier = Modifier
                    .testTag(TestTags.GlobalStables.rowExpand)
                    .onKeyEvent { key ->
                        when (key.key) {
                            // The key event is consumed only when it actually toggles. An arrow
                            // pressed in the already-matching state returns false and passes on to
                            // other handlers.
                            Key.DirectionRight -> {
                                if (!isExpanded) {
                                    onToggleExpand()
                                    true
                                } else {
                                    false
                                }
                            }
                            Key.DirectionLeft -> {
                                if (isExpanded) {
                                    onToggleExpand()
                                    true
                                } else {
                                    false
                                }
                            }
                            else -> false
                        }
                    },
            ) {
                // The description names the action a press performs, so an expanded row reads as
                // collapse.
                Icon(
                    imageVector = if (isExpanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                    contentDescription = stringResource(
                        if (isExpanded) Res.string.a11y_collapse else Res.string.a11y_expand
                    ),
                )
            }
        }
        // Details are composed only while expanded. Collapsing drops their remembered state, so
        // expanding again starts from the placeholder.
        if (isExpanded) {
            StableExpandedDetails(stable = stable)
        }
    }
}

/**
 * Expanded section of [AdminStableCard]: renders [StableCatalogDetails] from a [StableDto]
 * built out of the [AdminStableDto]'s own fields, with a placeholder until it is ready.
 */
@Composable
private fun StableExpandedDetails(stable: AdminStableDto) {
    var fetchedStable by remember { mutableStateOf<StableDto?>(null) }
    // Keyed on the id and on the whole DTO, so any change to the row rebuilds the details.
    val stableIdentityForKey = "AdminStableDto:${stable.id}"
    LaunchedEffect(stableIdentityForKey, stable) {
        // Clear first so details of a previous stable are never shown for this one.
        fetchedStable = null
        runAmsCatching(
            message = "",
            metadata = mapOf(
                "name" to "stable_expand_fetch",
                "op" to "get",
                "entity" to "AdminStableDto",
            ),
        ) {
            // fetchedStable is set only after the conversion finishes. Until then the placeholder
            // stays visible.
            fetchedStable = stable.toStableDto()
        }
    }
    // The delegated var is copied to a local so the null check smart-casts.
    val resolvedStableDto = fetchedStable
    if (resolvedStableDto != null) {
        StableCatalogDetails(stable = resolvedStableDto)
    } else {
        Text(
            "Loading…",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 8.dp, start = 12.dp, bottom = 8.dp),
        )
    }
}

/**
 * Builds a [StableDto] out of an [AdminStableDto]'s scalar fields so that
 * [StableCatalogDetails] can render it without another request. The horse count
 * becomes the horses entry of the assignment map; members, description and input
 * statuses are not part of the admin projection and stay empty.
 */
private fun AdminStableDto.toStableDto(): StableDto = StableDto(
    id = id,
    name = name,
    address = address,
    logoUrl = logoUrl,
    description = null,
    members = emptyList(),
    horseAssignmentCountByInput = buildMap {
        // The horses entry is added only for a positive count. A count of 0 leaves the map empty
        // instead of holding horses=0.
        if (horseCount > 0) put(StableInput.horses, horseCount)
    },
    userColorUid = null,
    createdAt = null,
    enabledInputs = inputs,
    inputStatuses = emptyMap(),
    // Not part of the admin projection; null hides the caretaker hours line.
    caretakerTemplateHoursPerWeek = null,
    // Not part of the admin projection; null hides the equine totals section.
    equinePartnerTotals = null,
    // Monthly statistics are not part of the admin projection either.
    currentMonthReportedPoopCount = null,
    currentMonthReportingCaretakersCount = null,
)
