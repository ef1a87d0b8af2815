/*
 * Handles key presses on the scan search field. Tab runs the shared scan-input handler with the
 * screen's state, and other keys are passed through. The class is itself a function from key event
 * to Boolean, so it can be handed directly to a key-event callback, where true marks the event
 * consumed. Each constructor argument is forwarded unchanged, in the same order, to
 * alsaRixScanScreenHandleScanInput.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key

import alsarix.admin.network.AnimalDto
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.AlsaRixAllAnimalsSnapshot
import alsarix.admin.network.AlsaRixAnimalSnapshot
import alsarix.admin.network.AlsaRixProblemEntry
import alsarix.admin.network.AlsaRixScannedEntry
import alsarix.admin.network.VariationApi

import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as locked, allAnimalsSnapshot and scannedAnimalIds are captured when the
 * handler is built, so a new instance is needed to see their changes. MutableState holders are
 * read live on each call.
 */
internal class SearchKeyHandler(
    private val locked: Boolean,
    private val typicalAtomicLength: Int,
    private val species: ScanSpecies,
    private val gender: ScanGender,
    private val scope: CoroutineScope,
    private val searchText: MutableState<String>,
    private val fuzzyCandidates: MutableState<List<Pair<AlsaRixAnimalSnapshot, Int>>>,
    private val refocusTick: MutableState<Int>,
    private val allAnimalsSnapshot: AlsaRixAllAnimalsSnapshot?,
    private val scannedAnimalIds: Set<String>,
    private val removedAnimals: MutableState<List<AnimalDto>>,
    private val problemItems: MutableState<List<AlsaRixProblemEntry>>,
    private val pendingDialog: MutableState<ScanResolutionDialog?>,
    private val scannedItems: MutableState<List<AlsaRixScannedEntry>>,
    private val deathAnimalIds: MutableState<Set<String>>,
    private val deathVariationId: MutableState<String?>,
    private val variationApi: VariationApi,
    private val stableId: String,
    private val snackbar: SnackbarHostState,
    private val saver: DebouncedSnapshotSaver<AlsaRixSnapshotPayload>,
    private val currentBatch: MutableState<Int>,
    private val tagOrders: MutableState<Map<String, TagOrderDraft>>,
    private val animalsApi: AnimalsApi,
    private val pendingAvailableByAnimal: MutableState<Map<String, Int>>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts; without this check, one Tab press would run the scan handler twice,
        // once on down and once on up.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Tab -> {
                // The handler is called synchronously on the event thread, and any asynchronous
                // work is left to it through the passed scope.
                alsaRixScanScreenHandleScanInput(
                    locked, typicalAtomicLength, species, gender,
                    scope, searchText, fuzzyCandidates, refocusTick,
                    allAnimalsSnapshot, scannedAnimalIds,
                    removedAnimals, problemItems, pendingDialog,
                    scannedItems, deathAnimalIds, deathVariationId,
                    variationApi, stableId, snackbar,
                    saver, currentBatch, tagOrders,
                    animalsApi, pendingAvailableByAnimal,
                )
                // Returning true stops the Tab from reaching other key handlers.
                true
            }
            // Escape is consumed without further action
            Key.Escape -> true
            else -> false
        }
    }
}
