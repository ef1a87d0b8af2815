/*
 * Creates a breed via the API, then clears the create flag, bumps the reload counter and shows a
 * success snackbar.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.breeds_create_error
import amsadmin.composeapp.generated.resources.breeds_created
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AnimalRaceUpsertRequest
import alsarix.admin.network.AnimalRacesApi
import org.jetbrains.compose.resources.getString

suspend fun createBreed(
    api: AnimalRacesApi,
    req: AnimalRaceUpsertRequest,
    snackbar: SnackbarHostState,
    showCreate: MutableState<Boolean>,
    reloadKey: MutableState<Int>,
) {
    try {
        // If create throws, neither state change below runs and only the error snackbar appears.
        api.create(req)
        showCreate.value = false
        reloadKey.value++
        snackbar.showSnackbar(getString(Res.string.breeds_created))
    } catch (e: Exception) {
        // A null exception message falls back to the localized error.
        snackbar.showSnackbar(e.message ?: getString(Res.string.breeds_create_error))
    }
}
