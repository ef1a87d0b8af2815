/*
 * Calls the supplied grant function with the user id and seven flags, bumping reloadKey only on
 * success and otherwise storing the error text.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState

internal suspend fun grantAccessAndReload(
    onGrantAccess: suspend (String, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean, Boolean) -> Unit,
    uid: String,
    reg: Boolean,
    grp: Boolean,
    chk: Boolean,
    herd: Boolean,
    av: Boolean,
    at: Boolean,
    notif: Boolean,
    errorGeneric: String,
    reloadKey: MutableState<Int>,
    actionError: MutableState<String?>,
) {
    try {
        onGrantAccess(uid, reg, grp, chk, herd, av, at, notif)
        reloadKey.value = reloadKey.value + 1
    } catch (e: Exception) {
        // A null exception message falls back to errorGeneric.
        actionError.value = e.message ?: errorGeneric
    }
}
