package alsarix.admin.ui

import alsarix.admin.network.AnimalDto

/** A scan the user must resolve by hand. */
sealed interface ScanResolutionDialog {
    /** The text matched no animal of the herd, nor any removed animal. */
    data class NotFound(val input: String) : ScanResolutionDialog

    /** The text is the tag of an animal that has left the herd. */
    data class Removed(val animal: AnimalDto) : ScanResolutionDialog
}
