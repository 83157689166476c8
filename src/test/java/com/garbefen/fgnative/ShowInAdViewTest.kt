/*
 * Tests showInAdView, where the app builds its own NativeAdView through a builder function and the
 * library binds the ad to that view instead of opening a window. The builder inflates fgx_example
 * into the activity's content view, binds only the headline and adds the view itself, so adViews()
 * finds what is on screen by scanning content's children. The tests follow an ad through
 * impression, revenue and click events, moving it to a new view, hiding and reshowing it, and
 * replacing a window show. They also cover failures from a null, throwing or null-returning
 * builder and from having no ad.
 */
package com.garbefen.fgnative

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class ShowInAdViewTest : AdTestBase() {

    private val content: ViewGroup get() = activity.requireViewById(android.R.id.content)

    /** As an app does: inflate its own layout, bind the headline, add the view to its screen. */
    private val builder: (NativeAd) -> NativeAdView = { ad ->
        val layout = activity.resources.getIdentifier("fgx_example", "layout", activity.packageName)
        (LayoutInflater.from(activity).inflate(layout, content, false) as NativeAdView).also { view ->
            val headline = view.requireViewById<TextView>(R.id.fg_ad_headline)
            headline.text = ad.headline
            // This must be set before nativeAd is assigned, because NativeAdView wires click
            // listeners only onto the asset views it holds when the ad is set.
            view.headlineView = headline
            // The builder, not the library, attaches the view; adViews() counts it only while it
            // stays a direct child of content.
            content.addView(view)
        }
    }

    private fun adViews() = (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<NativeAdView>()

    @Test
    fun showInAdViewShowsCountsAndClicks() {
        ready("a")
        FGNativeAds.showInAdView("a", builder)
        // NativeAdView posts its impression on attach, so the impression and the paid event arrive
        // only after this.
        idle()
        assertEquals(listOf("state a showing", "shown a", "impression a"), events.take(3))
        // The paid event is the fixed 1500 micros in USD at precision 1 that the NativeAd reports
        // on impression. The slash in the unit is escaped by JSON output, and the adapter name is
        // the AdLoader class name from responseInfo.
        assertEquals(
            """revenue a {"adUnit":"ca-app-pub-3940256099942544\/2247696110","adValue":1500,"currencyCode":"USD",""" +
                """"precisionType":1,"mediationAdapterName":"com.google.android.gms.ads.AdLoader"}""",
            events[3],
        )
        // The headline is a registered asset, so its click reaches the ad's listener and arrives
        // as a clicked event.
        adViews().single().requireViewById<TextView>(R.id.fg_ad_headline).performClick()
        assertEquals("clicked a", events.last())
    }

    @Test
    fun moveAdViewMovesTheAdToANewView() {
        ready("a")
        FGNativeAds.showInAdView("a", builder)
        val first = adViews().single()
        // The builder runs again for a new view, the old view leaves its parent and the same
        // NativeAd is bound. No idle ran, so the events hold no impression, and the move adds no
        // state or shown event.
        FGNativeAds.moveAdView("a", builder)
        val second = adViews().single()
        assertTrue(first !== second)
        assertNull(first.parent)
        assertSame(first.nativeAd, second.nativeAd)
        assertEquals(listOf("state a showing", "shown a"), events)
    }

    @Test
    fun hideTakesTheAdOffAndKeepsIt() {
        ready("a")
        FGNativeAds.showInAdView("a", builder)
        // On an app view this adds no event to the list checked below.
        FGNativeAds.setExpanded("a", false)
        // Hide removes the view and returns the placement to ready, so the same ad can be shown
        // again through a fresh builder view.
        FGNativeAds.hide("a")
        assertTrue(adViews().isEmpty())
        assertEquals(listOf("state a showing", "shown a", "state a ready", "closed a"), events)
        FGNativeAds.showInAdView("a", builder)
        assertEquals(1, adViews().size)
    }

    @Test
    fun badBuildersAndNoAdFail() {
        ready("a")
        // A null builder fails with -3 and keeps the ad, since the throwing builder below still
        // finds one.
        FGNativeAds.showInAdView("a", null)
        // Nothing is shown yet, so there is nothing to move: -7.
        FGNativeAds.moveAdView("a", builder)
        // A throwing builder gets -2 and sends the placement to idle, so the next show finds no ad
        // and fails with -7.
        FGNativeAds.showInAdView("a") { throw IllegalStateException("boom") }
        FGNativeAds.showInAdView("a", builder)
        @Suppress("UNCHECKED_CAST")
        FGNativeAds.showInAdView("b", { _: NativeAd -> null } as (NativeAd) -> NativeAdView)
        assertEquals(
            listOf("failed a -3 show lib", "failed a -7 show lib", "state a idle", "failed a -2 show lib", "failed a -7 show lib"),
            events.filter { it.startsWith("failed") || it.startsWith("state") }.take(5),
        )
        FGNativeAds.load("b")
        idle()
        // Once b has an ad, the null-returning builder fails with -2 and sends b to idle, as a
        // throwing builder does.
        FGNativeAds.showInAdView("b", { _: NativeAd -> null } as (NativeAd) -> NativeAdView)
        assertEquals(listOf("state b idle", "failed b -2 show lib"), events.takeLast(2))
    }

    @Test
    fun showInAdViewReplacesAWindowAd() {
        ready("a")
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        // This caches a fresh ad while the first one is still in its window.
        FGNativeAds.load("a")
        idle()
        FGNativeAds.showInAdView("a", builder)
        assertTrue(windows().isEmpty())
        assertEquals(1, adViews().size)
        // The window's closed event comes before the new ad's showing state and shown event.
        assertEquals(listOf("closed a", "state a showing", "shown a"), events.takeLast(3))
    }
}
