/*
 * Shows the breeds list with search, create and edit, built on the shared PagedCatalogList. The
 * search text waits 300 ms before it filters. The list reloads from page 1 whenever the settled
 * search or reloadKey changes, and reloadKey is handed to the save helpers. Whether each dialog is
 * open depends on showCreate and editing, which are also handed to those helpers so a successful
 * save can close its dialog. Load failures are shown in a snackbar rather than inside the list.
 */
package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.breeds_empty
import amsadmin.composeapp.generated.resources.breeds_empty_subtitle
import amsadmin.composeapp.generated.resources.breeds_search
import amsadmin.composeapp.generated.resources.breeds_title
import amsadmin.composeapp.generated.resources.breeds_total
import amsadmin.composeapp.generated.resources.common_error_generic
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ListItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import alsarix.admin.network.AnimalRaceDto
import alsarix.admin.network.AnimalRaceUpsertRequest
import alsarix.admin.network.AnimalRacesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

/**
 * The breeds catalog: a searchable paged list. "New breed" opens the create dialog, a tap on a
 * row the edit dialog; a save closes its dialog and reloads the list, a refused one keeps it open.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BreedsScreen(racesApi: AnimalRacesApi) {
    // The scope is tied to this screen, so a save still running is cancelled when the screen
    // leaves.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val search = remember { mutableStateOf("") }
    val debouncedSearch = remember { mutableStateOf("") }
    // Only changes to this value matter: a new value forces the list to reload even when the
    // search is unchanged.
    val reloadKey = remember { mutableStateOf(0) }
    val showCreate = remember { mutableStateOf(false) }
    // This is the breed whose edit dialog is open; null keeps the dialog closed.
    val editing = remember { mutableStateOf<AnimalRaceDto?>(null) }
    val errorGeneric = stringResource(Res.string.common_error_generic)
    // The format is read once, and totalLabel fills its %1$d slot by plain text replacement.
    val totalFmt = stringResource(Res.string.breeds_total)

    // Each change restarts the wait. Trimmed text equal to the last settled value changes nothing.
    LaunchedEffect(search.value) {
        delay(300)
        debouncedSearch.value = search.value.trim()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(Res.string.breeds_title), fontFamily = SlabBioBoldFamily()) },
                actions = { TextButton(onClick = { showCreate.value = true }) { Text("New breed") } },
            )
        },
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        Column(Modifier.padding(padding).fillMaxSize()) {
            SearchField(
                value = search.value,
                onValueChange = { search.value = it },
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                placeholder = Res.string.breeds_search,
            )
            // Page-load errors reach onError, which shows them in a snackbar launched on scope.
            PagedCatalogList(
                // The reload key is part of it, so a save brings the saved breed in from page 1.
                searchKey = "${debouncedSearch.value}|${reloadKey.value}",
                fetchPage = { page, size -> loadBreedsPage(racesApi, debouncedSearch, page, size) },
                itemKey = { it.id },
                emptyIcon = Icons.Filled.Pets,
                emptyTitle = stringResource(Res.string.breeds_empty),
                emptySubtitle = stringResource(Res.string.breeds_empty_subtitle),
                totalLabel = { totalFmt.replace("%1\$d", it.toString()) },
                onError = { e -> scope.launch { showLoadError(snackbarHostState, e, errorGeneric) } },
                modifier = Modifier.weight(1f),
            ) { breed ->
                ListItem(headlineContent = { Text(breed.name) }, modifier = Modifier.clickable { editing.value = breed })
            }
        }
    }
    // The create dialog starts empty. Its name goes to createBreed, which is also handed
    // showCreate so it can close the dialog.
    if (showCreate.value) {
        BreedDialog("New breed", "", "Create", onDismiss = { showCreate.value = false }) { name ->
            scope.launch { createBreed(racesApi, AnimalRaceUpsertRequest(name), snackbarHostState, showCreate, reloadKey) }
        }
    }
    // A tap on a row sets editing. The dialog starts with that breed's name, and updateBreed gets
    // both the old breed and the new name.
    editing.value?.let { breed ->
        BreedDialog("Edit ${breed.name}", breed.name, "Save", onDismiss = { editing.value = null }) { name ->
            scope.launch { updateBreed(racesApi, breed, AnimalRaceUpsertRequest(name), snackbarHostState, editing, reloadKey) }
        }
    }
}

/** The breed's one field, its name; the dialog stays open until the caller closes it. */
@Composable
private fun BreedDialog(title: String, initial: String, confirm: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // The field is keyed on initial, so editing another breed resets it. Closing the dialog
    // removes it from composition, so reopening also starts fresh.
    val name = remember(initial) { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { OutlinedTextField(name.value, { name.value = it }, label = { Text("Name") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { onConfirm(name.value.trim()) }) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
