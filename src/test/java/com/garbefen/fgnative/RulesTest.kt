/*
 * Checks the rules that JSON display specs and configs must meet: each malformed input must parse
 * to an Err result, and a valid one is trimmed, matched without case and given defaults. It also
 * checks two things at show and emit time. An app layout the registry refuses fails the show. A
 * revenue event without adapter info still names an adapter.
 */
package com.garbefen.fgnative

import com.google.android.gms.ads.AdValue
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest : AdTestBase() {

    @Test
    fun specRejectsWhatCouldNeverWork() {
        // Each entry breaks one rule: not an object, no layout, a zero fraction height, auto close
        // with no autoCloseMs, an unknown close mode, a close countdown longer than the auto
        // close, a collapse countdown as long as the auto close, a coordinate x of 1.5, an unknown
        // orientation or closeLocked value, sequence ids equal after trimming or blank, an index
        // past the sequence end, and a negative autoNextMs.
        val bad = listOf(
            "[]", """{"anchor": "top"}""", """{"layout": "fg_bn", "heightMode": "fraction", "heightValue": 0}""",
            """{"layout": "fg_bn", "closeMode": "auto"}""", """{"layout": "fg_bn", "closeMode": "shut"}""",
            """{"layout": "fg_bn", "autoCloseMs": 1000, "closeCountdownMs": 2000}""",
            """{"layout": "fg_bn", "autoCloseMs": 1000, "collapseCountdownMs": 1000}""",
            """{"layout": "fg_bn", "anchor": "coordinate", "x": 1.5}""", """{"layout": "fg_bn", "orientation": "up"}""",
            """{"layout": "fg_bn", "closeLocked": "grey"}""", """{"layout": "fg_bn", "sequence": ["a", " a"]}""",
            """{"layout": "fg_bn", "sequence": ["a", ""]}""", """{"layout": "fg_bn", "sequence": ["a"], "sequenceIndex": 1}""",
            """{"layout": "fg_bn", "autoNextMs": -1}""",
        )
        // The JSON is the assertion message, so a failure names the spec that was wrongly
        // accepted.
        for (json in bad) assertTrue(json, DisplaySpec.parse(json) is SpecResult.Err)
    }

    @Test
    fun specDefaultsAndTheNextOfASequence() {
        // The layout is trimmed and the anchor matched without case; nextId is the entry after the
        // current one, here "a" at the default index, giving "b".
        val spec = (DisplaySpec.parse("""{"layout": " fg_bn ", "anchor": "TOP", "sequence": ["a", "b"]}""") as SpecResult.Ok).spec
        assertEquals("fg_bn", spec.layout)
        assertEquals(Anchor.TOP, spec.anchor)
        assertEquals(HeightMode.WRAP, spec.heightMode)
        assertEquals(CloseMode.MANUAL, spec.closeMode)
        assertEquals(CloseLocked.HIDE, spec.closeLocked)
        assertEquals(DisplaySpec.ORIENTATION_AUTO, spec.orientation)
        assertEquals("b", spec.nextId)
        // With no auto close, closeMode none may keep a long close countdown.
        assertTrue(DisplaySpec.parse("""{"layout": "fg_bn", "closeMode": "none", "closeCountdownMs": 9000}""") is SpecResult.Ok)
    }

    @Test
    fun configRejectsBadPlacementsAndFillsDefaults() {
        // Rejected: no placements key, a placement that is not an object, one missing id, one
        // missing adUnitId, and two ids that are equal once trimmed.
        val bad = listOf(
            "{}", """{"placements": [1]}""", """{"placements": [{"adUnitId": "u"}]}""", """{"placements": [{"id": "a"}]}""",
            """{"placements": [{"id": "a", "adUnitId": "u"}, {"id": " a", "adUnitId": "u"}]}""",
        )
        for (json in bad) assertTrue(json, FGConfig.parse(json) is ConfigResult.Err)
        // The id " a " is stored trimmed, the blank test device id is dropped, and logLevel
        // defaults to release.
        val config = (FGConfig.parse("""{"placements": [{"id": " a ", "adUnitId": "u"}], "testDeviceIds": ["x", " "]}""") as ConfigResult.Ok).config
        assertEquals("release", config.logLevel)
        assertEquals(listOf("x"), config.testDeviceIds)
        assertEquals(listOf("a"), config.placements.keys.toList())
    }

    @Test
    fun appLayoutsMustKeepTheContract() {
        ready("a")
        // A refused app layout fails with -2, as an unknown layout does in ShowTest, and moves the
        // placement to idle rather than leaving it ready.
        FGNativeAds.show("a", """{"layout": "fgx_test_no_label"}""")
        assertEquals(listOf("state a idle", "failed a -2 show lib"), events)
        // With null as its second argument, resolve gives Missing even for fgx_example, a layout
        // that show finds in ShowTest.
        assertTrue(LayoutRegistry.resolve("fgx_example", null) is LayoutLookup.Missing)
    }

    @Test
    fun revenueWithoutAdapterInfoNamesUnknown() {
        init()
        // The null last argument gives no adapter info, so the adapter name falls back to unknown,
        // while adValue carries the 7 micros unchanged.
        RevenueSink.emit("a", UNIT, AdValue(3, "", 7L), null)
        // The event is "revenue a " followed by a JSON object, so stripping that prefix leaves
        // parsable JSON.
        val json = JSONObject(events.single().removePrefix("revenue a "))
        assertEquals("unknown", json.getString("mediationAdapterName"))
        assertEquals(7L, json.getLong("adValue"))
    }
}
