package alsarix.admin.ui

import amsadmin.composeapp.generated.resources.Res
import amsadmin.composeapp.generated.resources.common_error_generic
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import alsarix.admin.network.MyFeedDto
import alsarix.admin.network.MyFeedsApi
import org.jetbrains.compose.resources.stringResource

/** The acting user's feeds; "Add feed" opens the catalog picker, whose adds join this list. */
@Composable
fun MyFeedsScreen(feedsApi: MyFeedsApi) {
    val errorGeneric = stringResource(Res.string.common_error_generic)
    val myFeeds = remember { mutableStateOf<List<MyFeedDto>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    val picking = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        try {
            myFeeds.value = feedsApi.list()
        } catch (e: Exception) {
            // Cancellation and faults of the app itself are thrown on by uiErrorOrThrow.
            error.value = e.uiErrorOrThrow() ?: errorGeneric
        }
    }
    Column(Modifier.fillMaxSize()) {
        TextButton(onClick = { picking.value = true }) { Text("Add feed") }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        LazyColumn {
            items(myFeeds.value, key = { it.id }) { ListItem(headlineContent = { Text(it.name) }) }
        }
    }
    if (picking.value) AddMyFeedPickerSheet(feedsApi, myFeeds) { picking.value = false }
}
