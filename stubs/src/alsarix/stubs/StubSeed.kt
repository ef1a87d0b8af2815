// Stand-in for the AMS backend, not the real server: the state it starts from.
package alsarix.stubs

import alsarix.admin.network.AdminHorseDto
import alsarix.admin.network.AlsaRixAllAnimalsSnapshot
import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.AnimalDto
import alsarix.admin.network.AnimalRaceDto
import alsarix.admin.network.AvailableTagReplacementDto
import alsarix.admin.network.CatalogFeedDto
import alsarix.admin.network.PlanTemplateDto
import alsarix.admin.network.StableAccessGrantDto
import alsarix.admin.network.StableInput
import alsarix.admin.network.UserSummary
import alsarix.admin.ui.AlsaRixSnapshotPayload
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A stable as the stand-in keeps it, and its shape in the seed file. Owner name, member count and
 * members are derived when answering; the counts of horses, cows and pastures come from the seed
 * only, since the API has no way to create those.
 */
@Serializable
data class StableRecord(
    val id: String,
    val name: String,
    val ownerUserId: String,
    val address: String? = null,
    val logoUrl: String? = null,
    val description: String? = null,
    val createdAt: String? = null,
    val operations: List<String> = emptyList(),
    val inputs: List<StableInput> = emptyList(),
    val isNotificationsOn: Boolean = false,
    val isTestModeOn: Boolean = false,
    val ownerReceivesNotifications: Boolean = false,
    val ownerCanManageRegistry: Boolean = false,
    val ownerCanManageGroups: Boolean = false,
    val ownerCanRunHerdChecks: Boolean = false,
    val ownerCanManageHerdImprovement: Boolean = false,
    val ownerCanApproveVariations: Boolean = false,
    val ownerCanApproveTagApplications: Boolean = false,
    val horseCount: Int = 0,
    val cowCount: Int? = null,
    val pastureCount: Int = 0,
)

/**
 * A herd check with the animals it started from and the scan's last saved [progress]; tag
 * applications and scans may only name those animals.
 */
@Serializable
data class HerdCheckRecord(
    val check: AlsaRixDto,
    val snapshot: AlsaRixAllAnimalsSnapshot = AlsaRixAllAnimalsSnapshot(emptyList()),
    val progress: AlsaRixSnapshotPayload? = null,
)

/** A death variation of a stable: the animals that died. The API has no DTO for it. */
@Serializable
data class DeathVariation(
    val id: String,
    val stableId: String,
    val animalIds: List<String>,
)

/** The seed file (`AMS_STUB_SEED`); every part is optional. Maps are keyed by user or stable id. */
@Serializable
data class StubSeed(
    val users: List<UserSummary> = emptyList(),
    val stables: List<StableRecord> = emptyList(),
    /** User id → that user's grants. */
    val grants: Map<String, List<StableAccessGrantDto>> = emptyMap(),
    val animalRaces: List<AnimalRaceDto> = emptyList(),
    val planTemplates: List<PlanTemplateDto> = emptyList(),
    val catalogFeeds: List<CatalogFeedDto> = emptyList(),
    val herdChecks: List<HerdCheckRecord> = emptyList(),
    /** Stable id → animals that left its herd. */
    val removedAnimals: Map<String, List<AnimalDto>> = emptyMap(),
    /** Stable id → its spare tags. */
    val tagReplacements: Map<String, List<AvailableTagReplacementDto>> = emptyMap(),
    val deathVariations: List<DeathVariation> = emptyList(),
    val horses: List<AdminHorseDto> = emptyList(),
)

/** Reads a seed file; it may hold `//` comments, like the one that heads `stubs/seed.json`. */
@OptIn(ExperimentalSerializationApi::class)
fun readSeed(path: String): StubSeed = Json(stubJson) { allowComments = true }.decodeFromString(File(path).readText())
