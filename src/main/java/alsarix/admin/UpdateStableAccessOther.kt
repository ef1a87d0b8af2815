package alsarix.admin

import alsarix.admin.network.StableDto
import alsarix.admin.network.StablesApi

/**
 * Passes target's id, uid and the seven flags straight through, in order.
 */
internal suspend fun updateStableAccessOther(
    stablesApi: StablesApi,
    target: StableDto,
    uid: String,
    r: Boolean,
    g: Boolean,
    c: Boolean,
    h: Boolean,
    av: Boolean,
    at: Boolean,
    n: Boolean
) {
    stablesApi.updateAccess(target.id, uid, r, g, c, h, av, at, n)
}
