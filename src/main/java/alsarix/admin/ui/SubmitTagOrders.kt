/*
 * Sends every tag order draft not yet submitted to the server as one batch, then writes the
 * returned application ids into those drafts and schedules a save. submittingOrders is raised for
 * the whole call, and the result or error is shown in a snackbar.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AlsaRixAnimalSnapshot
import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.AlsaRixProblemEntry
import alsarix.admin.network.AlsaRixScannedEntry
import alsarix.admin.network.AlsaRixTagOrderInput
import alsarix.admin.network.HerdChecksApi
import kotlin.time.Clock

internal suspend fun submitTagOrders(
    api: HerdChecksApi, stableId: String, check: AlsaRixDto,
    scannedItems: MutableState<List<AlsaRixScannedEntry>>,
    problemItems: MutableState<List<AlsaRixProblemEntry>>,
    currentBatch: MutableState<Int>,
    deathVariationId: MutableState<String?>,
    deathAnimalIds: MutableState<Set<String>>,
    tagOrders: MutableState<Map<String, TagOrderDraft>>,
    animalsById: Map<String, AlsaRixAnimalSnapshot>,
    submittingOrders: MutableState<Boolean>,
    showSubmitConfirm: MutableState<Boolean>,
    saver: DebouncedSnapshotSaver<AlsaRixSnapshotPayload>,
    snackbar: SnackbarHostState
) {
    submittingOrders.value = true
    // Pending debounced edits are written before the request is built.
    saver.flushNow()
    val orderInputs = tagOrders.value
        .filterValues { !it.isSubmitted }
        .mapNotNull { (animalId, draft) ->
            val animal = animalsById[animalId] ?: return@mapNotNull null
            AlsaRixTagOrderInput(
                animalId = animalId,
                operationIdentityId = animal.operationId,
                leftTagType = draft.leftServerTagType(),
                leftTagSchema = draft.leftServerSchema(),
                rightTagType = draft.rightServerTagType(),
                rightTagSchema = draft.rightServerSchema(),
            )
        }

    // Any exception from the request goes to onFailure, where an error without a message shows a
    // generic text.
    runCatching {
        api.createTagApplications(stableId, check.id, orderInputs)
    }.onSuccess { created ->
        val now = Clock.System.now().toString()
        val updated = tagOrders.value.mapValues { (animalId, draft) ->
            val appId = created.orderAssignments[animalId]
            // A draft changes only if the response has an id for it and it was not already
            // submitted; with A and B sent but only A in orderAssignments, B stays as it was.
            if (appId != null && !draft.isSubmitted) {
                draft.copy(appId = appId, lastUpdated = now)
            } else {
                draft
            }
        }
        tagOrders.value = updated
        scheduleSave(
            saver, scannedItems, problemItems, currentBatch,
            tagOrders, deathVariationId, deathAnimalIds, tagOrdersOverride = updated
        )
        showSubmitConfirm.value = false
        // The count comes from createdRequestIds, not from how many drafts received an id.
        snackbar.showSnackbar(
            "Δημιουργήθηκαν ${created.createdRequestIds.size} αιτήσεις σήμανσης."
        )
    }.onFailure { e ->
        snackbar.showSnackbar(e.message ?: "Σφάλμα υποβολής")
    }
    // Runs after either branch, so submittingOrders is cleared on both success and failure.
    submittingOrders.value = false
}
