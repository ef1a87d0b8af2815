package alsarix.admin.ui

/** The pages of the herd check scan screen's pager, in page order. */
enum class ScanSubTab { Scanned, Problems, TagOrders }
