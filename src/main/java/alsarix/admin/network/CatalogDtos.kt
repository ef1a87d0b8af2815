/*
 * Defines the serializable shapes of the breed, feed and plan-template catalogs. Requests carry
 * only the fields the client sets, and each plan-template action pairs a title with a day offset.
 */
package alsarix.admin.network

import kotlinx.serialization.Serializable

/** A breed of the animal-races catalog. */
@Serializable
data class AnimalRaceDto(
    val id: String,
    val name: String,
)

/**
 * Used both to create and to rename a breed.
 */
@Serializable
data class AnimalRaceUpsertRequest(
    val name: String,
)

/** A feed of the shared catalog that a user can add to their own feeds. */
@Serializable
data class CatalogFeedDto(
    val id: String,
    val name: String,
)

/** System templates belong to everyone; user templates to their owner. */
@Serializable
enum class PlanTemplateScope { System, User }

/**
 * Used both for a template's actions in answers and for the actions sent in requests.
 */
@Serializable
data class CreateOrUpdatePlanTemplateActionDto(
    val title: String,
    val dayOffset: Int,
)

/**
 * ownerUserId and actions have defaults, so answers lacking them still decode.
 */
@Serializable
data class PlanTemplateDto(
    val id: String,
    val name: String,
    val description: String,
    val isSystem: Boolean,
    val ownerUserId: String? = null,
    val actions: List<CreateOrUpdatePlanTemplateActionDto> = emptyList(),
)

/**
 * ownerUserIdOverride defaults to null and, with encodeDefaults on, is sent as null when unset.
 */
@Serializable
data class CreatePlanTemplateRequest(
    val name: String,
    val description: String,
    val isSystem: Boolean,
    val actions: List<CreateOrUpdatePlanTemplateActionDto>,
    val ownerUserIdOverride: String? = null,
)

/**
 * Carries no isSystem field, unlike the create request.
 */
@Serializable
data class UpdatePlanTemplateRequest(
    val name: String,
    val description: String,
    val actions: List<CreateOrUpdatePlanTemplateActionDto>,
)
