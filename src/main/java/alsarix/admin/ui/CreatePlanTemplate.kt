/*
 * Sends a new plan template request to the API. On success it closes the create form, increments
 * the refresh counter and shows the created message. On failure it shows the failure's message, or
 * the generic text when that message is null.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.CreateOrUpdatePlanTemplateActionDto
import alsarix.admin.network.CreatePlanTemplateRequest
import alsarix.admin.network.PlanTemplatesApi

internal suspend fun createPlanTemplate(
    api: PlanTemplatesApi,
    name: String,
    description: String,
    isSystem: Boolean,
    actions: List<CreateOrUpdatePlanTemplateActionDto>,
    ownerUserIdOverride: String?,
    snackbar: SnackbarHostState,
    createdMsg: String,
    showCreate: MutableState<Boolean>,
    refreshKey: MutableState<Int>,
    errorGeneric: String,
) {
    runCatching {
        api.create(
            CreatePlanTemplateRequest(
                name,
                description,
                isSystem,
                actions,
                ownerUserIdOverride,
            ),
        )
    }.onSuccess {
        showCreate.value = false
        // Each success moves the counter to a new value, e.g. from 4 to 5, so readers of
        // refreshKey see a change.
        refreshKey.value = refreshKey.value + 1
        snackbar.showSnackbar(createdMsg)
    }.onFailure { failure ->
        snackbar.showSnackbar(failure.message ?: errorGeneric)
    }
}
