package alsarix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import alsarix.admin.network.AdminApi
import alsarix.admin.network.AdminStableDto
import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun writeEditingAdmin(editingAdmin: MutableState<AdminStableDto?>, value: AdminStableDto?) {
    editingAdmin.value = value
}

internal fun readEditingFull(editingFull: MutableState<StableDto?>): StableDto? = editingFull.value

internal fun writeEditingFull(editingFull: MutableState<StableDto?>, value: StableDto?) {
    editingFull.value = value
}

private fun readEditingLoading(editingLoading: MutableState<Boolean>): Boolean = editingLoading.value

private fun writeEditingLoading(editingLoading: MutableState<Boolean>, value: Boolean) {
    editingLoading.value = value
}

internal fun readEditorLoadGeneration(editorLoadGeneration: MutableState<Int>): Int = editorLoadGeneration.value

internal fun writeEditorLoadGeneration(editorLoadGeneration: MutableState<Int>, value: Int) {
    editorLoadGeneration.value = value
}

internal fun readOwnerNotificationInProgressIds(ownerNotificationInProgressIds: MutableState<Set<String>>): Set<String> = ownerNotificationInProgressIds.value

internal fun writeOwnerNotificationInProgressIds(ownerNotificationInProgressIds: MutableState<Set<String>>, value: Set<String>) {
    ownerNotificationInProgressIds.value = value
}

internal fun reloadStables(stablesReloadKey: MutableState<Int>) {
    // Only the change in value matters. Each call yields a new key, e.g. 3 becomes 4.
    writeStablesReloadKey(stablesReloadKey, readStablesReloadKey(stablesReloadKey) + 1)
}

private fun openEditor(
    scope: CoroutineScope,
    editorLoadGeneration: MutableState<Int>,
    editingAdmin: MutableState<AdminStableDto?>,
    editingFull: MutableState<StableDto?>,
    editingLoading: MutableState<Boolean>,
    stablesApi: StablesApi,
    snackbarHostState: SnackbarHostState,
    errorGeneric: String,
    s: AdminStableDto,
) {
    // Bumping the generation before launching makes any load still in flight see a different value
    // and drop its result. For example, opening A (gen 4) and then B (gen 5) means A's late reply
    // is ignored.
    writeEditorLoadGeneration(editorLoadGeneration, readEditorLoadGeneration(editorLoadGeneration) + 1)
    val requestGeneration = readEditorLoadGeneration(editorLoadGeneration)
    writeEditingAdmin(editingAdmin, s)
    // Clear the previously loaded stable so that the editor never shows another stable's data
    // while this one loads.
    writeEditingFull(editingFull, null)
    writeEditingLoading(editingLoading, true)
    scope.launch {
        // Results of a load that was superseded or whose stable is no longer edited are dropped.
        runCatching { stablesApi.getAsAdmin(s.id, s.ownerUserId) }
            .onSuccess { full ->
                if (requestGeneration != readEditorLoadGeneration(editorLoadGeneration)) return@onSuccess
                val expectedAdmin = readEditingAdmin(editingAdmin)
                // The generation can still match after the editor was closed (editingAdmin set to
                // null). The id check drops the result in that case too.
                if (expectedAdmin?.id != s.id) return@onSuccess
                writeEditingFull(editingFull, full)
                writeEditingLoading(editingLoading, false)
            }
            .onFailure { e ->
                if (requestGeneration != readEditorLoadGeneration(editorLoadGeneration)) return@onFailure
                val expectedAdmin = readEditingAdmin(editingAdmin)
                if (expectedAdmin?.id != s.id) return@onFailure
                // Loading ends before the snackbar, because showSnackbar suspends until the
                // message is dismissed.
                writeEditingLoading(editingLoading, false)
                snackbarHostState.showSnackbar(e.message ?: errorGeneric)
                // This runs only after the snackbar is dismissed, so the editor stays open, empty
                // and not loading, while the error is visible.
                writeEditingAdmin(editingAdmin, null)
            }
    }
}

@Composable
private fun snackbarHostContent(snackbarHostState: SnackbarHostState) {
    SnackbarHost(snackbarHostState)
}

@Composable
private fun stablesScreenBody(
    scope: CoroutineScope,
    stablesApi: StablesApi,
    errorGeneric: String,
    adminApi: AdminApi,
    inlineMode: Boolean,
    editingFull: MutableState<StableDto?>,
    editingAdmin: MutableState<AdminStableDto?>,
    snackbarHostState: SnackbarHostState,
    stablesReloadKey: MutableState<Int>,
    editorLoadGeneration: MutableState<Int>,
    editingLoading: MutableState<Boolean>,
    ownerNotificationInProgressIds: MutableState<Set<String>>,
    stables: MutableState<List<StableDto>>,
    search: MutableState<String>,
    debouncedSearch: MutableState<String>,
    emptyTitle: String,
    emptySubtitle: String,
    totalLabelFmt: String,
    onStableClick: (StableDto) -> Unit,
    padding: PaddingValues,
) {
    BoxWithConstraints(
        modifier =
            Modifier
                .padding(padding)
                .fillMaxSize(),
    ) {
        // Passing the BoxWithConstraints scope lets the list read the available size after
        // padding.
        stablesListContent(
            scope,
            stablesApi,
            errorGeneric,
            adminApi,
            inlineMode,
            editingFull,
            editingAdmin,
            snackbarHostState,
            stablesReloadKey,
            editorLoadGeneration,
            editingLoading,
            ownerNotificationInProgressIds,
            stables,
            search,
            debouncedSearch,
            emptyTitle,
            emptySubtitle,
            totalLabelFmt,
            onStableClick,
            this,
        )
    }
}
