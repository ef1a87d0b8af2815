/*
 * Sends the edited name, description and actions for an existing template, keyed by its id. On
 * success it clears the editing state, increments the refresh counter and shows the updated
 * message. Any failure shows its message, or the generic text when there is none.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.CreateOrUpdatePlanTemplateActionDto
import alsarix.admin.network.PlanTemplateDto
import alsarix.admin.network.PlanTemplatesApi
import alsarix.admin.network.UpdatePlanTemplateRequest

internal suspend fun updatePlanTemplate(
    api: PlanTemplatesApi,
    target: PlanTemplateDto,
    name: String,
    description: String,
    actions: List<CreateOrUpdatePlanTemplateActionDto>,
    snackbar: SnackbarHostState,
    updatedMsg: String,
    editing: MutableState<PlanTemplateDto?>,
    refreshKey: MutableState<Int>,
    errorGeneric: String,
) {
    runCatching {
        api.update(
            target.id,
            UpdatePlanTemplateRequest(
                name,
                description,
                actions,
            ),
        )
    }.onSuccess {
        editing.value = null
        refreshKey.value = refreshKey.value + 1
        snackbar.showSnackbar(updatedMsg)
    }.onFailure { failure ->
        snackbar.showSnackbar(failure.message ?: errorGeneric)
    }
}
