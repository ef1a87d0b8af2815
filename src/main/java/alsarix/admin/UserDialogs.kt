/*
 * Two creation dialogs built on one generic dialog of one-line text fields. Each maps the trimmed
 * values, by position, into a request and hands it to its caller. Neither dialog closes itself on
 * confirm; closing is left to onDismiss or to the caller.
 */
package alsarix.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import alsarix.admin.network.CreateStableRequest
import alsarix.admin.network.CreateUserRequest

/**
 * A dialog of labelled one-line fields. [onConfirm] gets the trimmed values, in [labels] order;
 * the dialog stays open until the caller closes it, so a failed request keeps the input.
 */
@Composable
private fun FieldsDialog(title: String, labels: List<String>, onDismiss: () -> Unit, onConfirm: (List<String>) -> Unit) {
    // One state per label, remembered while the dialog stays in the composition; all start empty.
    val values = remember { labels.map { mutableStateOf("") } }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                labels.forEachIndexed { i, label ->
                    OutlinedTextField(values[i].value, { values[i].value = it }, label = { Text(label) }, singleLine = true)
                }
            }
        },
        confirmButton = { TextButton(onClick = { onConfirm(values.map { it.value.trim() }) }) { Text("Create") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * The four values are destructured in label order; a blank or non-numeric limit becomes null
 * through toIntOrNull.
 */
@Composable
fun CreateUserDialog(onDismiss: () -> Unit, onCreate: (CreateUserRequest) -> Unit) {
    FieldsDialog("New user", listOf("Email", "Name", "Surname", "Max stables"), onDismiss) { (email, name, surname, max) ->
        onCreate(CreateUserRequest(email, name, surname, max.toIntOrNull()))
    }
}

/**
 * A blank address is sent as null; the name is sent as typed after trimming, even when empty.
 */
@Composable
fun CreateStableForUserDialog(userName: String, onDismiss: () -> Unit, onCreate: (CreateStableRequest) -> Unit) {
    FieldsDialog("New stable for $userName", listOf("Stable name", "Address"), onDismiss) { (name, address) ->
        onCreate(CreateStableRequest(name, address.ifBlank { null }))
    }
}
