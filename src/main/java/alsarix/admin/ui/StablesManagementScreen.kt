/*
 * Keeps the stables, owners and horses for the stables screen, and runs all three loads again
 * whenever reloadKey changes. Create and update go through save, which launches the call and bumps
 * reloadKey only if the call returns. A failed save therefore leaves the lists as they were.
 * reportingErrors turns any failure into the banner text but rethrows cancellation, so leaving the
 * screen still stops the coroutine.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminHorseDto
import alsarix.admin.network.AdminOwnerDto
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.CreateStableRequest
import alsarix.admin.network.StablesApi
import alsarix.admin.network.UpdateStableRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * Hosts the stables management [AllStablesScreen]: loads every stable, the owners and the horses,
 * creates a stable for its owner and updates one as the admin for its owner. Each save reloads
 * the lists; a failed load or save shows in the screen's error banner.
 */
@Composable
fun StablesManagementScreen(adminApi: AdminApi, stablesApi: StablesApi) {
    val scope = rememberCoroutineScope()
    val errorGeneric = stringResource(Res.string.common_error_generic)
    var stables by remember { mutableStateOf<List<AdminStableDto>>(emptyList()) }
    var owners by remember { mutableStateOf<List<AdminOwnerDto>>(emptyList()) }
    var horses by remember { mutableStateOf<List<AdminHorseDto>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var reloadKey by remember { mutableStateOf(0) }

    suspend fun reportingErrors(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to errorGeneric.
            error = e.message ?: errorGeneric
        }
    }
    LaunchedEffect(reloadKey) {
        // The three loads run one after another. If one fails, the ones after it are skipped, and
        // lists loaded before it keep their new values.
        reportingErrors {
            stables = adminApi.listAllStablesAllPages()
            owners = adminApi.listOwners()
            horses = adminApi.listHorses()
        }
    }
    fun save(block: suspend () -> Unit) {
        // also runs only after block returns, so the reload follows a completed save and never a
        // thrown one.
        scope.launch { reportingErrors { block().also { reloadKey++ } } }
    }

    // An update finds its owner id by looking up the stable id in the loaded stables list.
    // onRefresh bumps the same key that save bumps.
    AllStablesScreen(
        stables = stables,
        owners = owners,
        onCreateStable = { name, ownerId, ops ->
            save { adminApi.createStableForUser(ownerId, CreateStableRequest(name, operations = ops)) }
        },
        onUpdateStable = { id, name, ops ->
            val ownerId = stables.first { it.id == id }.ownerUserId
            save { stablesApi.updateAsAdmin(id, ownerId, UpdateStableRequest(name = name, operations = ops)) }
        },
        error = error,
        onRefresh = { reloadKey++ },
        allHorses = horses,
        onClearError = { error = null },
    )
}
