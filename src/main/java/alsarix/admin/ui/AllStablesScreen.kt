package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.all_stables_empty
import amsadmin.composeapp.generated.resources.all_stables_empty_subtitle
import amsadmin.composeapp.generated.resources.all_stables_title
import amsadmin.composeapp.generated.resources.all_stables_total
import amsadmin.composeapp.generated.resources.common_error_generic
import amsadmin.composeapp.generated.resources.stables_updated
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StablesApi
import alsarix.admin.session.SessionStore
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

@Composable
fun AllStablesScreen(
    adminApi: AdminApi,
    stablesApi: StablesApi,
    session: SessionStore,
    onStableClick: ((AdminStableDto) -> Unit)? = {
        if (!session.isReadOnlyViewMode) {
            // In read-only view mode the default click does nothing, so no impersonation session
            // starts from this list.
            ImpersonationSession.startForStable(it)
        }
    },
) {
    var searchText by remember { mutableStateOf("") }
    var debouncedSearch by remember { mutableStateOf("") }
    var stablesReloadKey by remember { mutableStateOf(0) }
    var stables by remember { mutableStateOf<List<AdminStableDto>>(emptyList()) }
    var editingAdmin by remember { mutableStateOf<AdminStableDto?>(null) }
    var editingFull by remember { mutableStateOf<StableDto?>(null) }
    var editingLoading by remember { mutableStateOf(false) }
    var editorLoadGeneration by remember { mutableStateOf(0) }
    var ownerNotificationInProgressIds by remember { mutableStateOf<Set<Uuid>>(emptySet()) }
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()
    // stringResource is composable, so these strings are read during composition and kept in
    // locals for use in callbacks and coroutines.
    val errorGeneric = stringResource(Res.string.common_error_generic)
    val stablesUpdated = stringResource(Res.string.stables_updated)
    val totalLabelFmt = stringResource(Res.string.all_stables_total)
    val emptyTitle = stringResource(Res.string.all_stables_empty)
    val emptySubtitle = stringResource(Res.string.all_stables_empty_subtitle)
    // Debounce the search input before it is applied
    LaunchedEffect(searchText) {
        // The effect is keyed on searchText, so each keystroke cancels the pending delay and
        // restarts it. Only text left unchanged for 300 ms reaches debouncedSearch.
        delay(300)
        // Trimming means a query of only spaces counts as empty, and surrounding spaces are
        // ignored.
        debouncedSearch = searchText.trim()
    }
    // Inline mode is on whenever a stable is selected for editing, even before its full data has
    // loaded.
    val inlineMode = editingAdmin != null

    Scaffold(
        topBar = {
            @OptIn(ExperimentalMaterial3Api::class)
            TopAppBar(
                title = {
                    Text(
                        text = stringResource(Res.string.all_stables_title),
                        fontFamily = SlabBioBoldFamily(),
                    )
                },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
    }
}
