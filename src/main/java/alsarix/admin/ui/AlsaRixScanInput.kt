/*
 * Handles one submit of the herd check scan field. It reads and writes the screen's states that
 * are passed in, and launches the network calls on scope. A scan ends in one of three ways: it
 * offers candidates, opens a resolution dialog, or records the animal as scanned. Each branch that
 * changes saved progress then schedules a debounced save. The miss branch runs in a coroutine, so
 * its changes land after this function returns.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AlsaRixAllAnimalsSnapshot
import alsarix.admin.network.AlsaRixAnimalSnapshot
import alsarix.admin.network.AlsaRixProblemEntry
import alsarix.admin.network.AlsaRixScannedEntry
import alsarix.admin.network.AnimalDto
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.VariationApi
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Resolves the text in the scan field to one animal of the herd, within the chosen species and
 * gender. A full tag must match exactly; a shorter text (fewer than [typicalAtomicLength]
 * characters, as typed by hand) matches the end of a tag. One match is scanned; several are offered
 * as ranked [fuzzyCandidates]. With none, the exact tag of a removed animal asks for a resolution;
 * otherwise near tags of the herd are offered, and failing those the text is recorded as a problem
 * of the current batch. Either dialog empties the field, so the next scan is not appended to the miss.
 */
internal fun alsaRixScanScreenHandleScanInput(
    locked: Boolean,
    typicalAtomicLength: Int,
    species: ScanSpecies,
    gender: ScanGender,
    scope: CoroutineScope,
    searchText: MutableState<String>,
    fuzzyCandidates: MutableState<List<Pair<AlsaRixAnimalSnapshot, Int>>>,
    refocusTick: MutableState<Int>,
    allAnimalsSnapshot: AlsaRixAllAnimalsSnapshot?,
    scannedAnimalIds: Set<String>,
    removedAnimals: MutableState<List<AnimalDto>>,
    problemItems: MutableState<List<AlsaRixProblemEntry>>,
    pendingDialog: MutableState<ScanResolutionDialog?>,
    scannedItems: MutableState<List<AlsaRixScannedEntry>>,
    deathAnimalIds: MutableState<Set<String>>,
    deathVariationId: MutableState<String?>,
    variationApi: VariationApi,
    stableId: String,
    snackbar: SnackbarHostState,
    saver: DebouncedSnapshotSaver<AlsaRixSnapshotPayload>,
    currentBatch: MutableState<Int>,
    tagOrders: MutableState<Map<String, TagOrderDraft>>,
    animalsApi: AnimalsApi,
    pendingAvailableByAnimal: MutableState<Map<String, Int>>,
) {
    // Surrounding whitespace is ignored for matching and for every record made from the text.
    val input = searchText.value.trim()
    // A locked check takes no scans, and nothing can be matched before the herd has loaded.
    if (locked || input.isEmpty() || allAnimalsSnapshot == null) return
    // Only animals of the chosen species and gender can match, and every lookup below, near tags
    // included, uses this narrowed herd.
    val herd = allAnimalsSnapshot.animals.filter { species.matches(it.species) && gender.matches(it.gender) }
    // Example with typicalAtomicLength 12: "345" matches every tag ending in 345, while a
    // 12-character text must equal a whole tag. Neither comparison cares about case.
    val matches = if (input.length < typicalAtomicLength) {
        herd.filter { it.tag.endsWith(input, ignoreCase = true) }
    } else {
        herd.filter { it.tag.equals(input, ignoreCase = true) }
    }
    // This wraps the save call so that each branch can schedule it. It is called only after a
    // change to saved progress.
    val save = {
        scheduleSave(saver, scannedItems, problemItems, currentBatch, tagOrders, deathVariationId, deathAnimalIds)
    }
    if (matches.size > 1) {
        // Every tag that ends with the text is offered, even one that the ranking alone would drop.
        fuzzyCandidates.value = matches.map { it to CatalogSearch.rank(input, it.tag) }.sortedBy { it.second }
        return
    }
    // At this point matches holds zero or one animal, so null here means no match.
    val single = matches.singleOrNull()
    if (single == null) {
        // Until this coroutine finishes, the field still holds the missed text.
        scope.launch {
            // The removed animals are fetched on the first miss only.
            if (removedAnimals.value.isEmpty()) {
                // If the answer is empty or the fetch fails, the list stays empty, so the fetch is
                // repeated on the next miss.
                runCatching { animalsApi.listRemoved(stableId) }.onSuccess { removedAnimals.value = it }
            }
            // A removed animal's exact tag comes before near tags of the herd, which it often is one edit from.
            val removed = removedAnimals.value.firstOrNull { it.tag.equals(input, ignoreCase = true) }
            // Tags ranked Int.MAX_VALUE are left out, and the rest are sorted by ascending rank.
            fuzzyCandidates.value = if (removed != null) emptyList() else herd.map { it to CatalogSearch.rank(input, it.tag) }
                .filter { it.second != Int.MAX_VALUE }
                .sortedBy { it.second }
            // When near tags exist and no removed animal matches, neither branch below runs. The
            // text stays in the field, and the candidate list is the only answer.
            if (removed != null) {
                pendingDialog.value = ScanResolutionDialog.Removed(removed)
                searchText.value = ""
            } else if (fuzzyCandidates.value.isEmpty()) {
                // The problem keeps the trimmed text and the current batch. Scanning the same miss
                // twice records it twice.
                problemItems.value = problemItems.value + AlsaRixProblemEntry(input, currentBatch.value)
                pendingDialog.value = ScanResolutionDialog.NotFound(input)
                searchText.value = ""
                save()
            }
        }
        return
    }
    // This is reached only with exactly one match. The field is cleared and refocusTick is bumped
    // even when the animal turns out to be scanned already.
    searchText.value = ""
    fuzzyCandidates.value = emptyList()
    refocusTick.value = refocusTick.value + 1
    // A repeat scan adds no entry and only shows a notice. The check uses the caller's
    // scannedAnimalIds, not scannedItems.
    if (single.animalId in scannedAnimalIds) {
        scope.launch { snackbar.showSnackbar("Το ζώο ${single.tag} έχει ήδη σαρωθεί") }
        return
    }
    // Each entry keeps the batch and the current time as an ISO-8601 string from Instant.toString.
    scannedItems.value = scannedItems.value +
        AlsaRixScannedEntry(single.animalId, single.tag, currentBatch.value, Clock.System.now().toString())
    // An animal declared dead in this check has now been seen alive: it leaves the death variation.
    val variationId = deathVariationId.value
    // The local state changes before the request, so the screen moves on at once. A failed request
    // only shows a notice and does not restore the id. When the last dead animal leaves, the
    // variation id is dropped too, in line with the backend dropping an emptied variation.
    if (single.animalId in deathAnimalIds.value && variationId != null) {
        deathAnimalIds.value = deathAnimalIds.value - single.animalId
        if (deathAnimalIds.value.isEmpty()) deathVariationId.value = null
        scope.launch {
            // This uses the id read before the state was cleared, so the request still names the
            // variation.
            runCatching { variationApi.removeAnimal(stableId, variationId, single.animalId) }
                .onFailure { snackbar.showSnackbar(it.message ?: "Σφάλμα ενημέρωσης θανάτων") }
        }
    }
    // The save is called after every change above, so whatever it reads from the states includes
    // those changes.
    save()
    // An animal with a tag order learns how many spare tags the stable holds for it.
    if (single.animalId in tagOrders.value) {
        scope.launch {
            // The answer is counted per animal id and replaces the whole map. A failed call leaves
            // the previous counts.
            runCatching { animalsApi.availableTagReplacements(stableId) }
                .onSuccess { pendingAvailableByAnimal.value = AnimalIdGrouping(it).eachCount() }
        }
    }
}
