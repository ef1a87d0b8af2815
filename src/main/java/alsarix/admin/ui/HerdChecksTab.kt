package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import alsarix.admin.network.AlsaRixDto
import alsarix.admin.network.AnimalsApi
import alsarix.admin.network.HerdChecksApi
import alsarix.admin.network.VariationApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.jetbrains.compose.resources.stringResource

/** The herd checks of [stableId]; opening one shows its scan screen until the user goes back. */
@Composable
fun HerdChecksTab(
    stableId: String,
    herdChecksApi: HerdChecksApi,
    animalsApi: AnimalsApi,
    variationApi: VariationApi,
    snackbarHostState: SnackbarHostState,
) {
    val errorGeneric = stringResource(Res.string.common_error_generic)
    val checks = remember { mutableStateOf<List<AlsaRixDto>>(emptyList()) }
    val opened = remember { mutableStateOf<AlsaRixDto?>(null) }
    val uiScope = rememberCoroutineScope()
    // The UI's dispatcher without its Job: a save flushed as the scan screen, this tab or the whole
    // session leaves still runs to the end.
    val saverScope = remember { CoroutineScope(uiScope.coroutineContext + SupervisorJob()) }
    LaunchedEffect(stableId) {
        try {
            checks.value = herdChecksApi.list(stableId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            snackbarHostState.showSnackbar(e.message ?: errorGeneric)
        }
    }
    val check = opened.value
    if (check == null) {
        LazyColumn {
            items(checks.value, key = { it.id }) { c ->
                ListItem(headlineContent = { Text("Herd check ${c.id}") }, modifier = Modifier.clickable { opened.value = c })
            }
        }
    } else {
        HerdCheckScanScreen(
            stableId, check, saverScope, herdChecksApi, animalsApi, variationApi, snackbarHostState, errorGeneric,
            onBack = { opened.value = null },
        )
    }
}
