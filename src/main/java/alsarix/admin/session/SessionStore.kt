/*
 * Holds session flags as Compose state, so composables that read isReadOnlyViewMode recompose when
 * it changes.
 */
package alsarix.admin.session

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** The signed-in admin's session. In read-only view mode the admin looks and changes nothing. */
class SessionStore {
    var isReadOnlyViewMode by mutableStateOf(false)
}
