package alsarix.admin.ui

/** The species a scan is limited to; [serverName] null takes every species. */
enum class ScanSpecies(val serverName: String?) {
    All(null),
    Sheep("Sheep"),
    Goat("Goat"),
    ;

    fun matches(species: String): Boolean = serverName == null || serverName.equals(species, ignoreCase = true)
}

/** The gender a scan is limited to; [serverName] null takes both. */
enum class ScanGender(val serverName: String?) {
    Any(null),
    Male("Male"),
    Female("Female"),
    ;

    fun matches(gender: String): Boolean = serverName == null || serverName.equals(gender, ignoreCase = true)
}
