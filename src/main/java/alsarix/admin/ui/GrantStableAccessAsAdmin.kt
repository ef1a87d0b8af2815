/*
 * Grants a user access to the stable open in the editor, passing each permission flag through,
 * then bumps the list reload key.
 */
package alsarix.admin.ui

import androidx.compose.runtime.MutableState
import alsarix.admin.network.AdminApi
import alsarix.admin.network.StableDto

internal suspend fun grantStableAccessAsAdmin(
    adminApi: AdminApi,
    editingFull: MutableState<StableDto?>,
    stablesReloadKey: MutableState<Int>,
    uid: String,
    reg: Boolean,
    grp: Boolean,
    chk: Boolean,
    herd: Boolean,
    av: Boolean,
    at: Boolean,
    notif: Boolean,
) {
    // Returns silently when no stable is being edited.
    val stable = editingFull.value ?: return
    adminApi.grantStableAccess(uid, stable.id, reg, grp, chk, herd, av, at, notif)
    stablesReloadKey.value++
}
