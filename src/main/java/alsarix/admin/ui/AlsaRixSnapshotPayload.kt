package alsarix.admin.ui

import alsarix.admin.network.AlsaRixProblemEntry
import alsarix.admin.network.AlsaRixScannedEntry
import kotlinx.serialization.Serializable

/** The progress of a herd check scan, saved so that it outlives the screen. */
@Serializable
data class AlsaRixSnapshotPayload(
    val scannedItems: List<AlsaRixScannedEntry>,
    val problemItems: List<AlsaRixProblemEntry>,
    val currentBatch: Int,
    val tagOrders: Map<String, TagOrderDraft>,
    val deathVariationId: String?,
    val deathAnimalIds: Set<String>,
)
