/*
 * Checks the catalog text search on fixed strings. Greek names must rank 0, an exact match,
 * against their Latin spellings. One name must show every rank level. Fuzzy matches must allow
 * more edits as the query grows longer.
 */
package alsarix.admin.ui

import kotlin.test.Test
import kotlin.test.assertEquals

class CatalogSearchTest {
    @Test
    fun greekAndGreeklishSpellingsMatchExactly() {
        // Accents and capitals, θ/th/8, ξ/ks/x, μπ/mp/b, ευ/eu/ev, γι/gi and a punctuation run.
        mapOf(
            "Θεσσαλονίκη" to listOf("thessaloniki", "8essaloniki"),
            "Ξάνθη" to listOf("ksanthi", "xanthi"),
            "Μπάμπης" to listOf("bampis"),
            "Ευρώπη" to listOf("europi", "evropi"),
            "ΆΓΙΟΣ ΝΙΚΌΛΑΟΣ" to listOf("Agios - Nikolaos", "agiosnikolaos"),
        ).forEach { (greek, latin) -> latin.forEach { assertEquals(0, CatalogSearch.rank(it, greek), it) } }
    }

    @Test
    fun ranksExactPrefixSubstringTokensFuzzyAndNone() {
        // Against "Rolled oats", case, spaces and punctuation are folded away, so a query of only
        // punctuation still ranks 0. A prefix ranks 1, a substring 2, word tokens in any order 3
        // and a fuzzy hit 4; no match gives Int.MAX_VALUE.
        mapOf(
            " !! " to 0, "ROLLED  OATS" to 0,
            "roll" to 1, "ro" to 1,
            "oats" to 2,
            // Short queries skip substrings: a short token must start a word.
            "ol" to Int.MAX_VALUE, "oa" to 3, "oats roll" to 3,
            "rolld" to 4, "xyz" to Int.MAX_VALUE,
        ).forEach { (query, rank) -> assertEquals(rank, CatalogSearch.rank(query, "Rolled oats"), query) }
    }

    @Test
    fun fuzzyMatchesAllowNoEditUpTo3CharsOneUpTo7AndTwoFrom8() {
        // Read against the start of the folded name: "rxlledxa" (8 chars) differs from "rolledoa"
        // in two letters and matches, while "rzllzdza" differs in three and does not. "rloled" (6
        // chars) passes, so swapping two neighbours counts as one edit.
        mapOf(
            "rxl" to false,
            "rold" to true, "rxld" to false, "rloled" to true, "rxlledo" to true, "rxlledx" to false,
            "rxlledxa" to true, "rzllzdza" to false,
        ).forEach { (query, match) -> assertEquals(match, CatalogSearch.matches(query, "Rolled oats"), query) }
    }
}
