/*
 * Groups the test-tag strings, nested by screen, as compile-time constants.
 */
package alsarix.admin.ui

/** Tags that UI tests find nodes by. */
object TestTags {
    object GlobalStables {
        const val row = "global_stables_row"
        const val rowExpand = "global_stables_row_expand"
    }
}
