/*
 * Ranks and filters catalog entries against a search query typed in Greek or Latin letters. Both
 * rank and matches first pass the query and every non-blank field through normalize, which folds
 * accents, Greek letters, digraphs and punctuation into one lowercase Latin form, so that
 * different spellings of a word compare equal. rank tries the exact, prefix, substring and
 * per-token checks in turn and leaves its last, fuzzy tier to matches. matches tries a substring
 * check, a fuzzy check on the forms with spaces removed, and a fuzzy check per token. Its fuzzy
 * checks rest on isFuzzySubstring, which scans windows of a field with a bounded edit distance,
 * and the object keeps no mutable state.
 */
package alsarix.admin.ui

object CatalogSearch {
    // Lower values mean a better match: 0 exact, 1 prefix, 2 substring, 3 all tokens, 4 fuzzy, Int.MAX_VALUE none.
    fun rank(query: String, vararg fields: String?): Int {
        val normalizedQuery = normalize(query)
        // An empty or punctuation-only query ranks every entry as an exact match, so nothing gets
        // filtered out.
        if (normalizedQuery.isEmpty()) return 0
        // Comparing the forms with spaces removed as well lets "ab cd" hit a field stored as
        // "abcd", and the other way round.
        val compactQuery = normalizedQuery.replace(" ", "")
        val normalizedFields = fields.filterNotNull().filter { it.isNotBlank() }.map(::normalize)
        if (normalizedFields.any { it == normalizedQuery || it.replace(" ", "") == compactQuery }) return 0
        if (normalizedFields.any { it.startsWith(normalizedQuery) || it.replace(" ", "").startsWith(compactQuery) }) return 1
        // Queries under three characters skip this tier, so short input can only match inside a
        // field as the start of a word, in the token tier below.
        if (
            normalizedQuery.length >= 3 &&
            normalizedFields.any { it.contains(normalizedQuery) || it.replace(" ", "").contains(compactQuery) }
        ) return 2
        val tokens = normalizedQuery.split(' ').filter { it.isNotEmpty() }
        val forms = normalizedFields.flatMap { it.split(' ') }.filter { it.isNotEmpty() }
        // Every query token must be found in some word of some field. Tokens under three
        // characters must start a word, and longer ones may sit anywhere inside it.
        if (tokens.all { token -> forms.any { form -> if (token.length < 3) form.startsWith(token) else form.contains(token) } }) return 3
        // Passes the raw query and fields on, and matches normalizes them again itself.
        return if (matches(query, *fields)) 4 else Int.MAX_VALUE
    }

    fun matches(query: String, vararg fields: String?): Boolean {
        val normalizedQuery = normalize(query)
        // An empty normalized query matches everything, in line with rank returning 0 for it.
        if (normalizedQuery.isEmpty()) return true
        val normalizedFields = fields.filterNotNull().filter { it.isNotBlank() }.map(::normalize).filter { it.isNotEmpty() }
        if (normalizedQuery.length >= 3 && normalizedFields.any { it.contains(normalizedQuery) }) return true
        val compactQuery = normalizedQuery.replace(" ", "")
        // Runs only for queries of three or more characters once spaces are removed, and
        // isFuzzySubstring still allows no typos below four characters.
        if (compactQuery.length >= 3 && normalizedFields.any { field ->
                val compactField = field.replace(" ", "")
                compactField.contains(compactQuery) || compactField.isFuzzySubstring(compactQuery)
            }) return true
        val tokens = normalizedQuery.split(' ').filter { it.isNotEmpty() }
        // If all fields are null or blank, forms is empty and any non-empty query returns false
        // here.
        val forms = normalizedFields.flatMap { it.split(' ') }.filter { it.isNotEmpty() }.distinct()
        return tokens.all { token ->
            forms.any { form -> if (token.length < 3) form.startsWith(token) else form.isFuzzySubstring(token) }
        }
    }

    // Folds Greek and Greeklish spellings into one comparable Latin form.
    internal fun normalize(value: String): String {
        // Lowercases first so that capitals are covered. It then drops Unicode combining
        // diacritical marks, which appear in decomposed input, and maps precomposed accented Greek
        // vowels to their plain letters.
        var output = value
            .trim()
            .lowercase()
            .filterNot { it.code in 0x0300..0x036F }
            .map { it.stripGreekAccent() }
            .joinToString("")

        // Greek digraphs are replaced before single letters, so "ου" becomes "u" rather than "oi",
        // and "μπ" becomes "v".
        greekDigraphs.forEach { (from, to) -> output = output.replace(from, to) }
        // Characters not listed, Latin letters among them, pass through unchanged.
        output = output.map { character ->
            when (character) {
                'α' -> "a"
                'β' -> "v"
                'γ' -> "g"
                'δ' -> "d"
                'ε' -> "e"
                'ζ' -> "z"
                'η', 'ι', 'υ' -> "i"
                'θ' -> "th"
                'κ' -> "k"
                'λ' -> "l"
                'μ' -> "m"
                'ν' -> "n"
                'ξ' -> "x"
                'ο', 'ω' -> "o"
                'π' -> "p"
                'ρ' -> "r"
                'σ', 'ς' -> "s"
                'τ' -> "t"
                'φ' -> "f"
                'χ' -> "ch"
                'ψ' -> "ps"
                else -> character.toString()
            }
        }.joinToString("")

        // Runs after the letter map so that typed Latin and transliterated Greek fold alike. For
        // example, "Θεός" becomes "theos" after the map and then "qeos" here, the same result as
        // typing "Theos".
        latinDigraphs.forEach { (from, to) -> output = output.replace(from, to) }

        // This last pass folds single Latin letters that are treated as the same sound and turns
        // each run of characters that are neither letters nor digits into one space. Starting with
        // previousWasSpace set to true drops leading separators, and trimEnd drops a trailing one.
        return buildString {
            var previousWasSpace = true
            output.forEach { character ->
                val converted = when {
                    character.isLetterOrDigit() -> when (character) {
                        'b' -> 'v'
                        'c' -> 'k'
                        'h' -> 'i'
                        'w' -> 'o'
                        'y' -> 'i'
                        else -> character
                    }
                    else -> null
                }
                if (converted != null) {
                    append(converted)
                    previousWasSpace = false
                } else if (!previousWasSpace) {
                    append(' ')
                    previousWasSpace = true
                }
            }
        }.trimEnd()
    }

    private fun Char.stripGreekAccent(): Char = when (this) {
        'ά' -> 'α'
        'έ' -> 'ε'
        'ή' -> 'η'
        'ί', 'ϊ', 'ΐ' -> 'ι'
        'ό' -> 'ο'
        'ύ', 'ϋ', 'ΰ' -> 'υ'
        'ώ' -> 'ω'
        else -> this
    }

    private val greekDigraphs = listOf(
        "αι" to "e",
        "ει" to "i",
        "οι" to "i",
        "ου" to "u",
        "υι" to "i",
        "αυ" to "av",
        "ευ" to "ev",
        "ηυ" to "iv",
        "μπ" to "v",
        "ντ" to "d",
        "γκ" to "g",
        "γγ" to "g",
        "τσ" to "ts",
        "τζ" to "tz",
    )

    private val latinDigraphs = listOf(
        "th" to "q",
        "8" to "q",
        "ch" to "x",
        "ks" to "x",
        "ph" to "f",
        "ai" to "e",
        "ei" to "i",
        "oi" to "i",
        "ou" to "u",
        "yi" to "i",
        "au" to "av",
        "eu" to "ev",
        "mp" to "v",
        "nt" to "d",
        "gk" to "g",
        "gg" to "g",
        "j" to "tz",
    )

    // True if some substring of this string is within a small edit distance of the query.
    private fun String.isFuzzySubstring(query: String): Boolean {
        if (contains(query)) return true
        // The number of allowed typos grows with query length: none up to 3 characters, 1 up to 7,
        // and 2 beyond that.
        val maximumDistance = when {
            query.length <= 3 -> 0
            query.length <= 7 -> 1
            else -> 2
        }
        if (maximumDistance == 0) return false

        // Window lengths run from the query length minus the allowed distance to the query length
        // plus it, capped at the receiver's length. For example, the query "kafes" (5 characters,
        // distance 1) tests every window of length 4 to 6. A receiver shorter than the shortest
        // window gives an empty range and returns false.
        val shortestCandidate = (query.length - maximumDistance).coerceAtLeast(1)
        val longestCandidate = (query.length + maximumDistance).coerceAtMost(length)
        for (candidateLength in shortestCandidate..longestCandidate) {
            for (start in 0..length - candidateLength) {
                val candidate = substring(start, start + candidateLength)
                if (damerauLevenshteinDistance(query, candidate, maximumDistance) <= maximumDistance) return true
            }
        }
        return false
    }

    // Stops early with limit + 1 once a whole row exceeds the limit.
    private fun damerauLevenshteinDistance(source: String, target: String, limit: Int): Int {
        // Three rows are kept instead of a full matrix, because the transposition step needs the
        // row from two steps back.
        var rowBeforePrevious = IntArray(target.length + 1)
        // Row 0 holds the distances from an empty source prefix, so column j costs j insertions.
        var previousRow = IntArray(target.length + 1) { it }
        var current = IntArray(target.length + 1)
        for (row in 1..source.length) {
            current[0] = row
            var best = current[0]
            for (column in 1..target.length) {
                val substitutionCost = if (source[row - 1] == target[column - 1]) 0 else 1
                current[column] = minOf(
                    current[column - 1] + 1,
                    previousRow[column] + 1,
                    previousRow[column - 1] + substitutionCost
                )
                // A swap of two adjacent characters costs one edit, so "ab" against "ba" gives 1
                // rather than 2.
                if (
                    row > 1 &&
                    column > 1 &&
                    source[row - 1] == target[column - 2] &&
                    source[row - 2] == target[column - 1]
                ) {
                    current[column] = minOf(current[column], rowBeforePrevious[column - 2] + 1)
                }
                if (current[column] < best) best = current[column]
            }
            // Callers only compare the result with the limit, so limit + 1 stands for any larger
            // distance.
            if (best > limit) return limit + 1
            // Rotating the three arrays reuses their storage. The reused array is fully rewritten
            // in the next row, since column 0 and every later column are assigned.
            val reusable = rowBeforePrevious
            rowBeforePrevious = previousRow
            previousRow = current
            current = reusable
        }
        // After the last swap, previousRow holds the final row. An empty source returns target.length.
        return previousRow[target.length]
    }
}
