package alsarix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import alsarix.admin.network.AdminStableDto

/**
 * The stable whose owner the admin acts as. StablesApi sends its acting-user calls as
 * [actingUserId], so they run with that owner's rights.
 */
object ImpersonationSession {
    var stable by mutableStateOf<AdminStableDto?>(null)
        private set

    val actingUserId: String? get() = stable?.ownerUserId

    fun startForStable(stable: AdminStableDto) {
        this.stable = stable
    }

    /** Back to the admin's own rights and screens. */
    fun end() {
        stable = null
    }
}
