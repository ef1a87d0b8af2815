package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.herd_check_not_found
import amsadmin.composeapp.generated.resources.herd_check_removed
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AlsaRixAllAnimalsSnapshot
import alsarix.admin.network.AlsaRixAnimalSnapshot
import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.AlsaRixProblemEntry
import alsarix.admin.network.AlsaRixScannedEntry
import alsarix.admin.network.AnimalDto
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.HerdChecksApi
import alsarix.admin.network.VariationApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Scans the animals of [opened] against the herd it started from. Progress goes to the backend
 * through a debounced saver on [saverScope], and whatever is still pending is written on leaving.
 */
@Composable
fun HerdCheckScanScreen(
    stableId: String,
    opened: AlsaRixDto,
    saverScope: CoroutineScope,
    herdChecksApi: HerdChecksApi,
    animalsApi: AnimalsApi,
    variationApi: VariationApi,
    snackbar: SnackbarHostState,
    errorGeneric: String,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val check = remember { mutableStateOf(opened) }
    val herd = remember { mutableStateOf<AlsaRixAllAnimalsSnapshot?>(null) }
    val species = remember { mutableStateOf(ScanSpecies.All) }
    val gender = remember { mutableStateOf(ScanGender.Any) }
    val searchText = remember { mutableStateOf("") }
    val fuzzyCandidates = remember { mutableStateOf<List<Pair<AlsaRixAnimalSnapshot, Int>>>(emptyList()) }
    val refocusTick = remember { mutableStateOf(0) }
    val removedAnimals = remember { mutableStateOf<List<AnimalDto>>(emptyList()) }
    val problemItems = remember { mutableStateOf<List<AlsaRixProblemEntry>>(emptyList()) }
    val pendingDialog = remember { mutableStateOf<ScanResolutionDialog?>(null) }
    val scannedItems = remember { mutableStateOf<List<AlsaRixScannedEntry>>(emptyList()) }
    val deathAnimalIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val deathVariationId = remember { mutableStateOf<String?>(null) }
    val currentBatch = remember { mutableStateOf(1) }
    val tagOrders = remember { mutableStateOf<Map<String, TagOrderDraft>>(emptyMap()) }
    val pendingAvailableByAnimal = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val submittingOrders = remember { mutableStateOf(false) }
    val showSubmitConfirm = remember { mutableStateOf(false) }
    val subTab = remember { mutableStateOf(ScanSubTab.Scanned) }
    val pagerState = rememberPagerState { ScanSubTab.entries.size }
    val focus = remember { FocusRequester() }
    val saver = remember(opened.id) {
        DebouncedSnapshotSaver<AlsaRixSnapshotPayload>(saverScope, 1500) { progress ->
            try {
                herdChecksApi.saveProgress(stableId, opened.id, progress)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                snackbar.showSnackbar(e.message ?: errorGeneric)
            }
        }
    }
    val save = { scheduleSave(saver, scannedItems, problemItems, currentBatch, tagOrders, deathVariationId, deathAnimalIds) }
    DisposableEffect(saver) { SaverDisposable(saver) }
    LaunchedEffect(opened.id) {
        try {
            val animals = herdChecksApi.animals(stableId, opened.id)
            herdChecksApi.progress(stableId, opened.id)?.let { p ->
                scannedItems.value = p.scannedItems
                problemItems.value = p.problemItems
                currentBatch.value = p.currentBatch
                tagOrders.value = p.tagOrders
                deathVariationId.value = p.deathVariationId
                deathAnimalIds.value = p.deathAnimalIds
            }
            // Scans start only now, so the loaded progress cannot overwrite one.
            herd.value = animals
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snackbar.showSnackbar(e.message ?: errorGeneric)
        }
        fetchAndPublishCheck(herdChecksApi, stableId, opened) { check.value = it }
    }
    LaunchedEffect(refocusTick.value) { focus.requestFocus() }
    LaunchedEffect(pagerState) { settledPageSync(pagerState, subTab) }
    LaunchedEffect(subTab.value) { scrollToSubTab(pagerState, subTab) }
    // Worked out once per herd, not on every keystroke's recomposition.
    val animalsById = remember(herd.value) { herd.value?.animals.orEmpty().associateBy { it.animalId } }
    // The herd's most common tag length: a text that long is a whole tag, a shorter one a tag's end.
    val typicalAtomicLength = remember(animalsById) {
        animalsById.values.groupingBy { it.tag.length }.eachCount().maxByOrNull { it.value }?.key ?: 0
    }
    val keyHandler = SearchKeyHandler(
        false, typicalAtomicLength, species.value, gender.value, scope, searchText, fuzzyCandidates, refocusTick,
        herd.value, scannedItems.value.map { it.animalId }.toSet(), removedAnimals, problemItems, pendingDialog,
        scannedItems, deathAnimalIds, deathVariationId, variationApi, stableId, snackbar, saver, currentBatch,
        tagOrders, animalsApi, pendingAvailableByAnimal,
    )

    Column(Modifier.fillMaxSize().padding(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Herd check ${check.value.id} · ${animalsById.size} animals · tag applications: ${check.value.tagApplicationIds.size} · batch ${currentBatch.value}")
            TextButton(onClick = {
                currentBatch.value += 1
                save()
            }) { Text("Next batch") }
        }
        Row {
            ScanSpecies.entries.forEach { s -> FilterChip(species.value == s, { species.value = s }, { Text(s.name) }) }
            ScanGender.entries.forEach { g -> FilterChip(gender.value == g, { gender.value = g }, { Text(g.name) }) }
        }
        OutlinedTextField(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            label = { Text("Tag") },
            singleLine = true,
            modifier = Modifier.focusRequester(focus).onPreviewKeyEvent(keyHandler),
        )
        if (fuzzyCandidates.value.isNotEmpty()) {
            Text("Did you mean: ${fuzzyCandidates.value.joinToString { it.first.tag }}")
        }
        TabRow(selectedTabIndex = subTab.value.ordinal) {
            ScanSubTab.entries.forEach { t -> Tab(subTab.value == t, { subTab.value = t }, text = { Text(t.name) }) }
        }
        HorizontalPager(pagerState, Modifier.weight(1f)) { page ->
            Column(Modifier.fillMaxSize()) {
                when (ScanSubTab.entries[page]) {
                    ScanSubTab.Scanned -> scannedItems.value.forEach { Text("${it.tag} · batch ${it.batchNumber}") }
                    ScanSubTab.Problems -> BatchNumberGrouping(problemItems.value)
                        .fold(emptyList<String>()) { inputs, e -> inputs + e.input }
                        .forEach { (batch, inputs) -> Text("Batch $batch: ${inputs.joinToString()}") }
                    ScanSubTab.TagOrders -> {
                        Row {
                            // Both ears of every scanned animal without an order get the chosen kind.
                            TagType.entries.forEach { type ->
                                TextButton(onClick = {
                                    val newDrafts = scannedItems.value.map { it.animalId }.distinct()
                                        .filter { it !in tagOrders.value }
                                        .associateWith { TagOrderDraft(left = type, right = type) }
                                    tagOrders.value += newDrafts
                                    save()
                                    scope.launch { showDraftCountSnackbar(snackbar, newDrafts) }
                                }) { Text("Order ${type.name} tags") }
                            }
                            Button(onClick = { showSubmitConfirm.value = true }) { Text("Submit tag orders") }
                        }
                        tagOrders.value.forEach { (id, d) ->
                            val spare = pendingAvailableByAnimal.value[id]?.let { " · $it spare tags" }.orEmpty()
                            val sent = if (d.isSubmitted) " · sent" else ""
                            Text("${animalsById[id]?.tag ?: id}: ${d.left ?: "-"} / ${d.right ?: "-"}$sent$spare")
                        }
                    }
                }
            }
        }
    }

    pendingDialog.value?.let { dialog ->
        AlertDialog(
            onDismissRequest = { pendingDialog.value = null },
            confirmButton = { TextButton(onClick = { pendingDialog.value = null }) { Text("OK") } },
            text = {
                Text(
                    when (dialog) {
                        is ScanResolutionDialog.NotFound -> stringResource(Res.string.herd_check_not_found, dialog.input)
                        is ScanResolutionDialog.Removed -> stringResource(Res.string.herd_check_removed, dialog.animal.tag)
                    },
                )
            },
        )
    }
    if (showSubmitConfirm.value) {
        AlertDialog(
            onDismissRequest = { showSubmitConfirm.value = false },
            title = { Text("Submit ${tagOrders.value.values.count { !it.isSubmitted }} tag orders?") },
            confirmButton = {
                Button(enabled = !submittingOrders.value, onClick = {
                    scope.launch {
                        submitTagOrders(
                            herdChecksApi, stableId, check.value, scannedItems, problemItems, currentBatch,
                            deathVariationId, deathAnimalIds, tagOrders, animalsById, submittingOrders,
                            showSubmitConfirm, saver, snackbar,
                        )
                        // The check now lists the new tag applications.
                        fetchAndPublishCheck(herdChecksApi, stableId, check.value) { check.value = it }
                    }
                }) { Text("Submit") }
            },
            dismissButton = { TextButton(onClick = { showSubmitConfirm.value = false }) { Text("Cancel") } },
        )
    }
}
