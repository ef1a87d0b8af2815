/*
 * Defines the JSON shapes a herd check exchanges. These are the check itself and the herd as it
 * stood at the start. They also include the animals scanned and the texts that matched none, both
 * tagged with their scan batch, and the tag orders with the ids returned for them. Every type is a
 * plain serializable data class with no logic.
 */
package alsarix.admin.network

import kotlinx.serialization.Serializable

/** A herd check of one stable. */
@Serializable
data class AlsaRixDto(
    val id: String,
    val stableId: String,
    val tagApplicationIds: List<String> = emptyList(),
)

/** One animal of the herd as the check saw it when it started. */
@Serializable
data class AlsaRixAnimalSnapshot(
    val animalId: String,
    val operationId: String,
    val tag: String,
    val species: String,
    val gender: String,
)

/**
 * Wraps the list in an object, as the animals endpoint answers.
 */
@Serializable
data class AlsaRixAllAnimalsSnapshot(
    val animals: List<AlsaRixAnimalSnapshot>,
)

/** An animal found during the check, in the scan batch [batchNumber]. */
@Serializable
data class AlsaRixScannedEntry(
    val animalId: String,
    val tag: String,
    val batchNumber: Int,
    val scannedAt: String,
)

/** A scanned text that matched no animal of the herd. */
@Serializable
data class AlsaRixProblemEntry(
    val input: String,
    val batchNumber: Int,
)

/** A request to tag one animal anew; null sides keep their tag. */
@Serializable
data class AlsaRixTagOrderInput(
    val animalId: String,
    val operationIdentityId: String,
    val leftTagType: String?,
    val leftTagSchema: String?,
    val rightTagType: String?,
    val rightTagSchema: String?,
)

/** [orderAssignments] maps each ordered animal id to the id of its tag application. */
@Serializable
data class AlsaRixTagApplicationsResult(
    val orderAssignments: Map<String, String>,
    val createdRequestIds: List<String>,
)

/** A spare tag of the stable that can replace a lost tag of [animalId]. */
@Serializable
data class AvailableTagReplacementDto(
    val animalId: String,
    val tag: String,
)

/** An animal of the registry; used for animals removed from the herd. */
@Serializable
data class AnimalDto(
    val id: String,
    val tag: String,
)
