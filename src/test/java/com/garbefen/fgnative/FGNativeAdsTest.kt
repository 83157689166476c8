/*
 * Each test drives the public calls from a fresh Activity and compares the recorded event lines. A
 * change in callback order, or in an error's code, phase or source, shows up as a list mismatch.
 * The codes checked are -5 for a bad config, -1 before initialize and -4 for an undeclared id,
 * plus a load error from the ad SDK for the bad unit.
 */
package com.garbefen.fgnative

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

class FGNativeAdsTest : AdTestBase() {

    @Test
    fun initializeGatesOnTheConfig() {
        // An empty placements list and a blank string are both rejected; each reports -5 in phase
        // config with no placement id.
        assertFalse(FGNativeAds.initialize(activity, """{"placements": []}"""))
        assertFalse(FGNativeAds.initialize(activity, "  "))
        assertEquals(listOf("failed  -5 config lib", "failed  -5 config lib"), events)
        assertTrue(init())
        // A second call changes nothing.
        assertTrue(FGNativeAds.initialize(activity, """{"placements": [{"id": "c", "adUnitId": "$UNIT"}]}"""))
        // c was only in the second config, so -4 here shows that the old placements were kept.
        FGNativeAds.load("c")
        assertEquals("failed c -4 load lib", events.last())
    }

    @Test
    fun loadGoesLoadingThenReady() {
        init()
        FGNativeAds.load("a")
        // Not ready right after load: the ad only arrives once the looper runs.
        assertFalse(FGNativeAds.isReady("a"))
        idle()
        assertEquals(listOf("state a loading", "state a ready", "loaded a false"), events)
        assertTrue(FGNativeAds.isReady("a"))
        // A second load of a ready placement answers at once from the cache, with no loading state
        // and no idling.
        FGNativeAds.load("a")
        assertEquals(listOf("state a ready", "loaded a true"), events.takeLast(2))
    }

    @Test
    fun loadOfABadAdUnitFails() {
        init()
        FGNativeAds.load("bad")
        idle()
        // State failed is sent before onAdFailed.
        assertEquals(listOf("state bad loading", "state bad failed", "failed bad 1 load admob"), events)
        assertFalse(FGNativeAds.isReady("bad"))
    }

    @Test
    fun loadBeforeGmaInitIsHeldUntilItCompletes() {
        init()
        FGNativeAds.load("a")
        // The repeated load while MobileAds is still starting adds no event, and after idling only
        // one ready follows.
        FGNativeAds.load("a")
        assertEquals(listOf("state a loading"), events)
        idle()
        assertEquals(listOf("state a loading", "state a ready", "loaded a false"), events)
    }

    @Test
    fun loadAllLoadsEveryPlacement() {
        init()
        FGNativeAds.loadAll()
        idle()
        assertTrue(FGNativeAds.isReady("a") && FGNativeAds.isReady("b") && FGNativeAds.isReady("video"))
        // The failing placement does not stop the others from loading.
        assertTrue("failed bad 1 load admob" in events)
    }

    @Test
    fun callsBeforeInitializeOrForUnknownIdsFail() {
        FGNativeAds.load("a")
        FGNativeAds.loadAll()
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        assertFalse(FGNativeAds.isReady("a"))
        // loadAll before initialize reports once, with no placement id, instead of once per
        // placement.
        assertEquals(listOf("failed a -1 load lib", "failed  -1 load lib", "failed a -1 show lib"), events)
        events.clear()
        init()
        FGNativeAds.load("x")
        FGNativeAds.hide("x")
        FGNativeAds.destroy("x")
        assertFalse(FGNativeAds.isReady("x"))
        // hide and destroy report in phase config.
        assertEquals(listOf("failed x -4 load lib", "failed x -4 config lib", "failed x -4 config lib"), events)
    }

    @Test
    fun destroyDropsTheAd() {
        ready("a", "b")
        FGNativeAds.destroy("a")
        // Destroying a ready ad goes straight to idle with no closed event, and b is untouched.
        assertEquals(listOf("state a idle"), events)
        assertFalse(FGNativeAds.isReady("a"))
        assertTrue(FGNativeAds.isReady("b"))
    }

    @Test
    fun destroyWhileLoadingDropsTheLateAd() {
        init()
        // Idling first lets MobileAds finish starting, so the request really goes out before
        // destroy.
        idle()
        FGNativeAds.load("a")
        FGNativeAds.destroy("a")
        idle()
        // No ready or loaded follows: the ad that arrives after destroy is dropped.
        assertEquals(listOf("state a loading", "state a idle"), events)
        assertFalse(FGNativeAds.isReady("a"))
    }

    @Test
    fun destroyAllReturnsToBeforeInitialize() {
        ready("a")
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        FGNativeAds.destroyAll()
        assertTrue(windows().isEmpty())
        // A showing ad is closed by destroyAll: state idle comes before closed, and its window is
        // removed.
        assertEquals(listOf("state a showing", "shown a", "state a idle", "closed a"), events)
        FGNativeAds.load("a")
        assertEquals("failed a -1 load lib", events.last())
        assertTrue(init())
    }

    @Test
    fun setLogLevelGatesTheLog() {
        init()
        FGNativeAds.setLogLevel("debug")
        FGNativeAds.load("a")
        assertTrue(ShadowLog.getLogsForTag("FGNative").any { it.type == android.util.Log.DEBUG })
        ShadowLog.clear()
        // After release, debug lines stay off, and the unknown level "loud" does not turn them
        // back on.
        FGNativeAds.setLogLevel("release")
        FGNativeAds.setLogLevel("loud")
        FGNativeAds.destroy("a")
        assertTrue(ShadowLog.getLogsForTag("FGNative").none { it.type == android.util.Log.DEBUG })
    }

    @Test
    fun setListenerNullStopsEvents() {
        init()
        FGNativeAds.setListener(null)
        FGNativeAds.load("a")
        idle()
        assertTrue(events.isEmpty())
    }

    @Test
    fun openAdInspectorOpensOnlyOnATestDevice() {
        init()
        // With no test device ids, the inspector fails and the failure is logged.
        FGNativeAds.openAdInspector()
        idle()
        assertTrue(ShadowLog.getLogsForTag("FGNative").any { "Ad Inspector fail" in it.msg })
        FGNativeAds.destroyAll()
        ShadowLog.clear()
        init(""", "testDeviceIds": ["dev"], "logLevel": "staging"""")
        FGNativeAds.openAdInspector()
        idle()
        assertTrue(ShadowLog.getLogsForTag("FGNative").any { "Ad Inspector đã đóng" in it.msg })
    }

    @Test
    fun versionIsTheConstant() {
        assertEquals(FGNativeVersion.NAME, FGNativeVersion.get())
    }
}
