package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StablesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onSearchChanged(search: MutableState<String>, value: String) {
    setSearch(search, value)
}

private fun stableKey(stable: AdminStableDto): Any? {
    return stable.id
}

private fun totalLabel(totalLabelFmt: String, count: Int): String {
    // Plain text substitution rather than String.format: only the exact "%1$d" token is replaced,
    // so "Total: %1$d" with count 12 gives "Total: 12".
    return totalLabelFmt.replace("%1\$d", count.toString(), false)
}

private fun onLoadFailed(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    failure: Throwable,
) {
    // showSnackbar suspends until the snackbar is dismissed, so it runs in its own coroutine
    // instead of blocking the caller.
    scope.launch {
        // The failure's own message wins; errorGeneric is shown only when it has none.
        snackbarHostState.showSnackbar(failure.message ?: errorGeneric)
    }
}

private fun onStablesLoaded(stables: MutableState<List<AdminStableDto>>, loadedStables: List<AdminStableDto>) {
    setStables(stables, loadedStables)
}

// In inline mode a row click opens the editor next to the list; otherwise the click is handed to onStableClick.
@Composable
private fun StablesListItem(
    inlineMode: Boolean,
    scope: CoroutineScope,
    stablesApi: StablesApi,
    errorGeneric: String,
    onStableClick: (AdminStableDto) -> Unit,
    editingAdmin: MutableState<AdminStableDto?>,
    editorLoadGeneration: MutableState<Int>,
    editingFull: MutableState<AdminStableDto?>,
    editingLoading: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
    stable: AdminStableDto,
) {
    // The row counts as selected when its id matches the stable being edited.
    val selected = getEditingAdmin(editingAdmin)?.id == stable.id
    // The edit action opens the editor in both modes; only a plain row click depends on
    // inlineMode.
    AllStablesRow(
        stable = stable,
        selected = selected,
        onClick = {
            if (inlineMode) {
                openEditor(
                    scope, editorLoadGeneration, editingAdmin, editingFull, editingLoading,
                    stablesApi, snackbarHostState, errorGeneric, stable,
                )
            } else {
                onStableClick(stable)
            }
        },
        onEdit = {
            openEditor(
                scope, editorLoadGeneration, editingAdmin, editingFull, editingLoading,
                stablesApi, snackbarHostState, errorGeneric, stable,
            )
        },
    )
}
