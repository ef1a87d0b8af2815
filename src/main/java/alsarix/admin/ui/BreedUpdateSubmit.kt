/*
 * Sends edited fields for a breed's id to the API; on success it clears the editing target, bumps
 * the reload counter and confirms via snackbar.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.breeds_update_error
import amsadmin.composeapp.generated.resources.breeds_updated
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AnimalRaceDto
import alsarix.admin.network.AnimalRaceUpsertRequest
import alsarix.admin.network.AnimalRacesApi
import org.jetbrains.compose.resources.getString

suspend fun updateBreed(
    api: AnimalRacesApi,
    breed: AnimalRaceDto,
    req: AnimalRaceUpsertRequest,
    snackbar: SnackbarHostState,
    editing: MutableState<AnimalRaceDto?>,
    reloadKey: MutableState<Int>,
) {
    try {
        // A failure here leaves the editing target and counter unchanged.
        api.update(breed.id, req)
        editing.value = null
        reloadKey.value++
        snackbar.showSnackbar(getString(Res.string.breeds_updated))
    } catch (e: Exception) {
        // Uses the exception's message when present, otherwise the localized update error.
        snackbar.showSnackbar(e.message ?: getString(Res.string.breeds_update_error))
    }
}
