/*
 * Tests the herd-check scan screen in two ways. One way runs the whole app on the seeded backend,
 * opens Oak Farm's check hc-1, types tags and reads what the backend saved. The other calls
 * alsaRixScanScreenHandleScanInput directly on hand-built state (Scan) and reads that state back.
 * Saves pass through a debounce, so the UI tests poll the saved progress with await instead of
 * reading it once. One test freezes the clock to show that leaving the screen flushes a save the
 * debounce still holds.
 */
package alsarix.admin.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import alsarix.admin.TestBackend
import alsarix.admin.await
import alsarix.admin.awaitText
import alsarix.admin.runDismissingSnackbars
import alsarix.admin.network.AlsaRixAllAnimalsSnapshot
import alsarix.admin.network.AlsaRixAnimalSnapshot
import alsarix.admin.network.AlsaRixProblemEntry
import alsarix.admin.network.AlsaRixScannedEntry
import alsarix.admin.network.AnimalDto
import alsarix.admin.runAppUiTest
import alsarix.stubs.herdCheck
import alsarix.stubs.herdCheckProgress
import alsarix.stubs.readSeed
import alsarix.stubs.saveHerdCheckProgress
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.coroutineScope

@OptIn(ExperimentalTestApi::class)
class HerdCheckScanScreenTest {
    /** The seed's Oak Farm holds herd check hc-1 over a-1 (tag …0001) and a-2 (…0002). */
    private fun seeded() = TestBackend(readSeed("stubs/seed.json"))

    /**
     * Reads hc-1's saved progress straight from the in-memory backend, skipping the app. The tests
     * use ?. on it, so a null result fails an assertion rather than throwing.
     */
    private fun TestBackend.progress() = backend.herdCheckProgress("s-oak", "hc-1")

    /**
     * Goes from the stable list to hc-1's scan screen. Each awaitText waits for the screen opened
     * by the click before it. The final "2 animals" wait makes sure the check has loaded before
     * anything is scanned.
     */
    private fun ComposeUiTest.openCheck(b: TestBackend) {
        setContent { b.App() }
        awaitText("Oak Farm")
        onAllNodesWithText("Oak Farm")[0].performClick()
        awaitText("Herd checks")
        onNodeWithText("Herd checks").performClick()
        awaitText("Herd check hc-1")
        onNodeWithText("Herd check hc-1").performClick()
        awaitText("2 animals", substring = true)
    }

    /**
     * Types into the single text field, then presses Tab, which ends the scan. onNode fails if
     * more than one node could take text.
     */
    private fun ComposeUiTest.scan(text: String) {
        onNode(hasSetTextAction()).performTextInput(text)
        onNode(hasSetTextAction()).performKeyInput { pressKey(Key.Tab) }
    }

    @Test
    fun tabScansTheTypedTagAndTheDebounceSavesIt() = seeded().use { b ->
        runAppUiTest {
            openCheck(b)
            // "0001" is only the end of a tag; the screen resolves it to a-1's full tag and shows
            // it with batch 1.
            scan("0001")
            awaitText("IT021000000001 · batch 1")
            await("saved") { b.progress()?.scannedItems?.map { it.animalId } == listOf("a-1") }
        }
    }

    @Test
    fun aMissEmptiesTheFieldSoTheNextTagIsScannedAlone() = seeded().use { b ->
        runAppUiTest {
            openCheck(b)
            // ZZ999 matches no tag, so a dialog appears and is dismissed with OK. The field is
            // emptied, so the next text is not appended to ZZ999.
            scan("ZZ999")
            awaitText("OK")
            onNodeWithText("OK").performClick()
            scan("IT021000000001")
            awaitText("IT021000000001 · batch 1")
            // Exactly one animal is scanned, and the miss is kept as a problem item with its raw
            // input.
            await("saved") {
                b.progress()?.let { p -> p.scannedItems.size == 1 && p.problemItems.map { it.input } == listOf("ZZ999") } == true
            }
        }
    }

    @Test
    fun draftedTagOrdersLandInTheCheck() = seeded().use { b ->
        b.backend.saveHerdCheckProgress(
            "s-oak", "hc-1",
            AlsaRixSnapshotPayload(listOf(AlsaRixScannedEntry("a-2", "IT021000000002", 1, "t")), emptyList(), 1, emptyMap(), null, emptySet()),
        )
        runAppUiTest {
            openCheck(b)
            onNodeWithText("TagOrders").performClick()
            awaitText("Order Electronic tags")
            onNodeWithText("Order Electronic tags").performClick()
            onNodeWithText("Submit tag orders").performClick()
            onNodeWithText("Submit").performClick()
            // First the backend's check must record one tag application. Then the screen must show
            // that count, and the saved draft for a-2 must carry an application id.
            await("submitted") { b.backend.herdCheck("s-oak", "hc-1").tagApplicationIds.size == 1 }
            awaitText("tag applications: 1", substring = true)
            await("sent draft saved") { b.progress()?.tagOrders?.get("a-2")?.appId != null }
        }
    }

    @Test
    fun leavingSavesTheScanThatTheDebounceStillHolds() = seeded().use { b ->
        runAppUiTest {
            openCheck(b)
            // A frozen clock never runs out the debounce, so only the flush on leaving can save.
            mainClock.autoAdvance = false
            scan("0002")
            onNodeWithText("Back").performClick()
            // One frame lets the Back click run. After that, the loop waits up to 10 s of wall
            // time for the flushed save.
            mainClock.advanceTimeByFrame()
            val end = System.currentTimeMillis() + 10_000
            while (b.progress()?.scannedItems.isNullOrEmpty() && System.currentTimeMillis() < end) {
                // Runs the queued work, the flushed save among it, without moving the frozen clock.
                mainClock.advanceTimeBy(0, ignoreFrameDuration = true)
                Thread.sleep(20)
            }
            // Only the flush on leaving could have saved this scan, since the frozen clock never
            // let the debounce fire.
            assertEquals(listOf("a-2"), b.progress()?.scannedItems?.map { it.animalId })
            // a-2 was declared dead in this check (the seed's saved progress), so the scan takes it out.
            assertEquals(emptySet(), b.progress()?.deathAnimalIds)
        }
    }

    /** The scan screen's state around direct calls of the scan handler, over a herd of its own. */
    private class Scan(val b: TestBackend) {
        /**
         * Three sheep whose tags differ only in their last digits. a-1 and a-11 both end in "1",
         * so a one-character search hits both.
         */
        val herd = AlsaRixAllAnimalsSnapshot(
            listOf("a-1" to "IT021000000001", "a-11" to "IT021000000011", "a-8" to "IT021000000008")
                .map { (id, tag) -> AlsaRixAnimalSnapshot(id, "IT001AB123", tag, "Sheep", "Female") },
        )
        /**
         * These states stand in for the screen's own state. The handler reads and writes them;
         * tests set some beforehand (batch, deathIds, deathId) and read the results afterwards.
         */
        val search = mutableStateOf("")
        val fuzzy = mutableStateOf(emptyList<Pair<AlsaRixAnimalSnapshot, Int>>())
        val problems = mutableStateOf(emptyList<AlsaRixProblemEntry>())
        val dialog = mutableStateOf<ScanResolutionDialog?>(null)
        val scanned = mutableStateOf(emptyList<AlsaRixScannedEntry>())
        val deathIds = mutableStateOf(emptySet<String>())
        val deathId = mutableStateOf<String?>(null)
        val batch = mutableStateOf(1)
        private val snackbar = SnackbarHostState()

        /**
         * Sets the search text and calls the handler once inside coroutineScope, so every
         * coroutine it launches on this scope has finished when scan returns. The already-scanned
         * ids are taken from scanned at call time. The DebouncedSnapshotSaver gets an empty save
         * block. The default 14 is the length of a full tag such as IT021000000001.
         */
        fun scan(text: String, typicalAtomicLength: Int = 14) = runDismissingSnackbars(snackbar) {
            coroutineScope {
                search.value = text
                alsaRixScanScreenHandleScanInput(
                    false, typicalAtomicLength, ScanSpecies.All, ScanGender.Any, this, search, fuzzy, mutableStateOf(0),
                    herd, scanned.value.map { it.animalId }.toSet(), mutableStateOf(emptyList()), problems, dialog,
                    scanned, deathIds, deathId, b.variationApi, "s-oak", snackbar, DebouncedSnapshotSaver(this, 0) {},
                    batch, mutableStateOf(emptyMap()), b.animalsApi, mutableStateOf(emptyMap()),
                )
            }
        }

        fun scannedIds() = scanned.value.map { it.animalId }
        fun fuzzyIds() = fuzzy.value.map { it.first.animalId }
    }

    @Test
    fun aShortTextMatchesATagsEndAndAWholeTagOnlyItself() = seeded().use { b ->
        val s = Scan(b)
        // Ten characters reach typicalAtomicLength 10, so the text is taken as a whole tag, and no
        // animal has that tag. a-1 is only offered as the nearest fuzzy candidate, and nothing is
        // scanned.
        s.scan("1000000001", typicalAtomicLength = 10)
        assertEquals("a-1", s.fuzzyIds().first())
        assertEquals(emptyList(), s.scannedIds())
        // At the default length 14 the same text counts as short, so it is matched against tag
        // ends. Only a-1's tag ends this way, so a-1 is scanned.
        s.scan("1000000001")
        assertEquals(listOf("a-1"), s.scannedIds())
        // "1" ends both a-1's and a-11's tags, so both become candidates and neither is scanned.
        s.scan("1")
        assertEquals(setOf("a-1", "a-11"), s.fuzzyIds().toSet())
        // "01" ends only a-1's tag, since a-11's ends in "11". a-1 still appears once in scanned,
        // and the search field is cleared.
        s.scan("01")
        assertEquals(listOf("a-1"), s.scannedIds())
        assertEquals("", s.search.value)
    }

    @Test
    fun aMissAsksAboutARemovedAnimalElseKeepsAProblemOfTheBatch() = seeded().use { b ->
        val s = Scan(b)
        // a-9 left the herd; its tag is one edit from a-8's, yet the removal is what the user must see.
        s.scan("IT021000000009")
        assertEquals(ScanResolutionDialog.Removed(AnimalDto("a-9", "IT021000000009")), s.dialog.value)
        assertEquals("", s.search.value)
        // The problem entry below records whatever batch is current when the miss happens.
        s.batch.value = 3
        s.scan("ZZ")
        assertEquals(listOf(AlsaRixProblemEntry("ZZ", 3)), s.problems.value)
        assertEquals(ScanResolutionDialog.NotFound("ZZ"), s.dialog.value)
    }

    @Test
    fun aScannedAnimalLeavesTheChecksDeathVariation() = seeded().use { b ->
        val s = Scan(b)
        // Makes v-1 the check's death variation, with a-8 declared dead.
        s.deathId.value = "v-1"
        s.deathIds.value = setOf("a-8")
        s.scan("8")
        // Scanning a-8 removes it from v-1 in the backend. The variation's other animals keep
        // their order, and deathId is cleared.
        assertEquals(listOf("a-9", "a-2"), b.backend.variations.getValue("v-1").animalIds)
        assertNull(s.deathId.value)
    }
}
