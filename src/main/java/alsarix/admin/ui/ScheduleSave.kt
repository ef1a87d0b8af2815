package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.AlsaRixProblemEntry
import alsarix.admin.network.AlsaRixScannedEntry

/**
 * Hands the scan's current progress to [saver]. [tagOrdersOverride] is saved in place of
 * [tagOrders] when the caller holds a newer map than the state.
 */
internal fun scheduleSave(
    saver: DebouncedSnapshotSaver<AlsaRixSnapshotPayload>,
    scannedItems: MutableState<List<AlsaRixScannedEntry>>,
    problemItems: MutableState<List<AlsaRixProblemEntry>>,
    currentBatch: MutableState<Int>,
    tagOrders: MutableState<Map<String, TagOrderDraft>>,
    deathVariationId: MutableState<String?>,
    deathAnimalIds: MutableState<Set<String>>,
    tagOrdersOverride: Map<String, TagOrderDraft>? = null,
) {
    saver.schedule(
        AlsaRixSnapshotPayload(
            scannedItems = scannedItems.value,
            problemItems = problemItems.value,
            currentBatch = currentBatch.value,
            tagOrders = tagOrdersOverride ?: tagOrders.value,
            deathVariationId = deathVariationId.value,
            deathAnimalIds = deathAnimalIds.value,
        ),
    )
}
