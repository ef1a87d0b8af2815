/*
 * Sends the grantee's permission flags through the supplied grant function; unlike
 * grantAccessAndReload, it bumps reloadKey only when the call fails.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.StableAccessUserDto

internal suspend fun granteeUpdate(
    onGrantAccess: suspend (
        target: String,
        reg: Boolean,
        grp: Boolean,
        chk: Boolean,
        herd: Boolean,
        av: Boolean,
        at: Boolean,
        notif: Boolean,
    ) -> Unit,
    grantee: StableAccessUserDto,
    reg: Boolean,
    grp: Boolean,
    chk: Boolean,
    herd: Boolean,
    av: Boolean,
    at: Boolean,
    notif: Boolean,
    errorGeneric: String,
    actionError: MutableState<String?>,
    reloadKey: MutableState<Int>,
) {
    try {
        // On success nothing is reloaded or reset, so whatever state the caller already changed
        // stays as it is.
        onGrantAccess(grantee.userId, reg, grp, chk, herd, av, at, notif)
    } catch (e: Exception) {
        // A null message falls back to errorGeneric.
        actionError.value = e.message ?: errorGeneric
        // Reload so the card shows the stored permissions again
        reloadKey.value = reloadKey.value + 1
    }
}
