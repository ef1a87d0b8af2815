/*
 * Draws a controlled search input: the text lives with the caller, who passes it in as value and
 * must store each edit from onValueChange, or typing leaves the box unchanged.
 */
package alsarix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** One-line search box with a search icon; [placeholder] shows while it is empty. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: StringResource,
) {
    // Width is appended after the caller's modifier, so the box fills its parent's width; the icon
    // has no content description, so screen readers skip it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = true,
        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
        placeholder = { Text(stringResource(placeholder)) },
    )
}
