// Stand-in for the AMS backend, not the real server: herd checks, the registry and variations.
package alsarix.stubs

import alsarix.admin.network.AlsaRixAllAnimalsSnapshot
import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.AlsaRixTagApplicationsResult
import alsarix.admin.network.AlsaRixTagOrderInput
import alsarix.admin.network.AnimalDto
import alsarix.admin.network.AvailableTagReplacementDto
import alsarix.admin.ui.AlsaRixSnapshotPayload

fun StubBackend.herdChecks(stableId: String): List<AlsaRixDto> = synchronized(this) {
    stable(stableId)
    herdChecks.values.map { it.check }.filter { it.stableId == stableId }
}

fun StubBackend.herdCheck(stableId: String, checkId: String): AlsaRixDto = synchronized(this) {
    herdCheckRecord(stableId, checkId).check
}

fun StubBackend.herdCheckAnimals(stableId: String, checkId: String): AlsaRixAllAnimalsSnapshot = synchronized(this) {
    herdCheckRecord(stableId, checkId).snapshot
}

fun StubBackend.herdCheckProgress(stableId: String, checkId: String): AlsaRixSnapshotPayload? = synchronized(this) {
    herdCheckRecord(stableId, checkId).progress
}

/** A later save replaces the earlier one whole; only animals that the check's snapshot holds can be scanned. */
fun StubBackend.saveHerdCheckProgress(stableId: String, checkId: String, progress: AlsaRixSnapshotPayload): Unit = synchronized(this) {
    val record = herdCheckRecord(stableId, checkId)
    val known = record.snapshot.animals.map { it.animalId }.toSet()
    progress.scannedItems.firstOrNull { it.animalId !in known }?.let { badRequest("Animal ${it.animalId} is not in herd check $checkId") }
    herdChecks[checkId] = record.copy(progress = progress)
}

/** Each order becomes one tag application; only animals that the check's snapshot holds can be ordered. */
fun StubBackend.createTagApplications(
    stableId: String,
    checkId: String,
    orders: List<AlsaRixTagOrderInput>,
): AlsaRixTagApplicationsResult = synchronized(this) {
    val record = herdCheckRecord(stableId, checkId)
    val known = record.snapshot.animals.map { it.animalId }.toSet()
    orders.firstOrNull { it.animalId !in known }?.let { badRequest("Animal ${it.animalId} is not in herd check $checkId") }
    // The answer maps animal → application, so one animal cannot take two.
    if (orders.distinctBy { it.animalId }.size != orders.size) badRequest("An animal is ordered more than once")
    val assignments = orders.associate { it.animalId to newId() }
    val check = record.check.copy(tagApplicationIds = record.check.tagApplicationIds + assignments.values)
    herdChecks[checkId] = record.copy(check = check)
    AlsaRixTagApplicationsResult(assignments, assignments.values.toList())
}

private fun StubBackend.herdCheckRecord(stableId: String, checkId: String): HerdCheckRecord {
    stable(stableId)
    return herdChecks[checkId]?.takeIf { it.check.stableId == stableId } ?: notFound("Herd check $checkId not found")
}

fun StubBackend.removedAnimals(stableId: String): List<AnimalDto> = synchronized(this) {
    stable(stableId)
    removedAnimals[stableId].orEmpty()
}

fun StubBackend.tagReplacements(stableId: String): List<AvailableTagReplacementDto> = synchronized(this) {
    stable(stableId)
    tagReplacements[stableId].orEmpty()
}

/** A death variation with no animal left means nothing, so it goes. */
fun StubBackend.removeVariationAnimal(stableId: String, variationId: String, animalId: String): Unit = synchronized(this) {
    stable(stableId)
    val variation = variations[variationId]?.takeIf { it.stableId == stableId } ?: notFound("Variation $variationId not found")
    if (animalId !in variation.animalIds) notFound("Animal $animalId is not in variation $variationId")
    val left = variation.animalIds - animalId
    if (left.isEmpty()) {
        variations.remove(variationId)
    } else {
        variations[variationId] = variation.copy(animalIds = left)
    }
}
