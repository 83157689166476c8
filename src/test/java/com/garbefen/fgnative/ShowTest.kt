/*
 * Tests show, which puts a bound ad in a window over the activity, and the host controls the
 * display spec drives. These cover close countdowns and lock styles, auto close, close on click,
 * the back key under pauseGame, and placement by anchor, height and dim. They also cover
 * orientation while shown, sequences that advance by timer or video end, collapse and expand, and
 * pausing with the activity. window(), params() and view() read the one window on screen, so most
 * tests keep exactly one ad shown at a time. Timings are checked by letting idle pass a given
 * number of milliseconds.
 */
package com.garbefen.fgnative

import android.content.pm.ActivityInfo
import android.graphics.Rect
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShowTest : AdTestBase() {

    /**
     * single() throws if there is no window or more than one, so every helper here needs exactly
     * one window on screen.
     */
    private fun window(): View = windows().single()
    private fun params() = window().layoutParams as WindowManager.LayoutParams
    private fun view(id: Int): View = window().requireViewById(id)

    @Test
    fun showPutsTheBoundAdInAWindow() {
        ready("a")
        // fg_fs shows the headline bound from the ad; idle lets the posted impression and the
        // revenue event follow the shown event.
        FGNativeAds.show("a", """{"layout": "fg_fs"}""")
        idle()
        assertEquals("Test ad $UNIT", (view(R.id.fg_ad_headline) as TextView).text.toString())
        assertEquals(listOf("state a showing", "shown a", "impression a"), events.take(3))
        assertTrue(events[3].startsWith("""revenue a {"adUnit":"""))
    }

    @Test
    fun everyLibraryLayoutAndAnAppLayoutShow() {
        init()
        // Each round loads a fresh ad, because a show takes the cached one, and hides before the
        // next round; the layout name is the assertion message.
        for (layout in LayoutRegistry.names() + "fgx_example" + "fg_mrec_02") {
            FGNativeAds.load("a")
            idle()
            FGNativeAds.show("a", """{"layout": "$layout"}""")
            assertEquals(layout, "shown a", events.last())
            FGNativeAds.hide("a")
        }
    }

    @Test
    fun showFailsOnABadSpecAnUnknownLayoutOrNoAd() {
        ready("a")
        // Expected codes in order: an unsupported anchor gives -3, unknown fg_ and fgx_ layouts
        // give -2 each, and a sequence whose first entry is not the shown placement gives -3. The
        // placement b has no ad and gives -7.
        FGNativeAds.show("a", """{"layout": "fg_bn", "anchor": "left"}""")
        FGNativeAds.show("a", """{"layout": "fg_nope"}""")
        FGNativeAds.show("a", """{"layout": "fgx_nope"}""")
        FGNativeAds.show("a", """{"layout": "fg_bn", "sequence": ["b", "a"]}""")
        FGNativeAds.show("b", """{"layout": "fg_bn"}""")
        assertEquals(
            listOf("failed a -3 show lib", "failed a -2 show lib", "failed a -2 show lib", "failed a -3 show lib", "failed b -7 show lib"),
            events,
        )
        // None of these failures used up a's ad.
        assertTrue(FGNativeAds.isReady("a"))
        // The shown ad emptied the cache: a second show fails and leaves that ad on screen.
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        assertEquals(listOf("shown a", "failed a -7 show lib"), events.takeLast(2))
        assertEquals(1, windows().size)
    }

    @Test
    fun showWithoutALiveActivityFails() {
        ready("a")
        // Once the activity is paused, stopped and destroyed, show fails with -6 and emits nothing
        // else, not even a state change.
        controller.pause().stop().destroy()
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        assertEquals(listOf("failed a -6 show lib"), events)
    }

    @Test
    fun closeButtonUnlocksAfterItsCountdown() {
        ready("a")
        // A 2000 ms countdown shows the remaining whole seconds and keeps close hidden. After 1100
        // ms it reads 1, and after 2100 ms in all the button appears and the countdown hides.
        FGNativeAds.show("a", """{"layout": "fg_bn", "closeCountdownMs": 2000}""")
        val close = view(R.id.fg_window_close)
        val countdown = view(R.id.fg_window_countdown) as TextView
        assertEquals(View.GONE, close.visibility)
        assertEquals("2", countdown.text.toString())
        idle(1100)
        assertEquals("1", countdown.text.toString())
        idle(1000)
        assertEquals(View.VISIBLE, close.visibility)
        assertEquals(View.GONE, countdown.visibility)
        close.performClick()
        assertTrue(windows().isEmpty())
        // Closing discards the ad, so the state goes to idle, unlike hide, which returns to ready.
        assertEquals(listOf("state a idle", "closed a"), events.takeLast(2))
    }

    @Test
    fun closeLockedDimShowsADimmedUnclickableButton() {
        ready("a")
        // With closeLocked dim, the button shows during the countdown but is disabled and below
        // full alpha; after 1100 ms it is enabled at alpha 1.
        FGNativeAds.show("a", """{"layout": "fg_bn", "closeCountdownMs": 1000, "closeLocked": "dim"}""")
        val close = view(R.id.fg_window_close)
        assertEquals(View.VISIBLE, close.visibility)
        assertFalse(close.isEnabled)
        assertTrue(close.alpha < 1f)
        idle(1100)
        assertTrue(close.isEnabled)
        assertEquals(1f, close.alpha)
    }

    @Test
    fun closeModesImmediateAndNone() {
        ready("a", "b")
        // Mode immediate shows close at once despite a 5000 ms countdown. Mode none never shows
        // close or the countdown, checked after 6000 ms, which is past that countdown.
        FGNativeAds.show("a", """{"layout": "fg_bn", "closeMode": "immediate", "closeCountdownMs": 5000}""")
        FGNativeAds.show("b", """{"layout": "fg_bn", "closeMode": "none", "closeCountdownMs": 5000}""")
        // The destructuring expects windows() to list a's window before b's, in the order they
        // were shown.
        val (a, b) = windows()
        assertEquals(View.VISIBLE, a.requireViewById<View>(R.id.fg_window_close).visibility)
        idle(6000)
        assertEquals(View.GONE, b.requireViewById<View>(R.id.fg_window_close).visibility)
        assertEquals(View.GONE, b.requireViewById<View>(R.id.fg_window_countdown).visibility)
    }

    @Test
    fun autoCloseClosesOnItsTimer() {
        ready("a")
        // The window is still up at 2900 ms and gone by 3100 ms; it ends in idle, as a user close
        // does.
        FGNativeAds.show("a", """{"layout": "fg_bn", "closeMode": "auto", "autoCloseMs": 3000}""")
        idle(2900)
        assertEquals(1, windows().size)
        idle(200)
        assertTrue(windows().isEmpty())
        assertEquals(listOf("state a idle", "closed a"), events.takeLast(2))
    }

    @Test
    fun closeOnClickClosesAfterTheClick() {
        ready("a")
        FGNativeAds.show("a", """{"layout": "fg_bn", "closeOnClick": true}""")
        idle()
        view(R.id.fg_ad_headline).performClick()
        assertTrue(windows().isEmpty())
        // With closeOnClick, the click event comes first, then the close to idle.
        assertEquals(listOf("clicked a", "state a idle", "closed a"), events.takeLast(3))
    }

    @Test
    fun pauseGameTakesFocusAndTheBackKeyOnceCloseIsUsable() {
        ready("a", "b")
        FGNativeAds.show("b", """{"layout": "fg_bn"}""")
        // Without pauseGame the window carries FLAG_NOT_FOCUSABLE, so it takes no key input.
        assertTrue(params().flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)
        FGNativeAds.hide("b")
        FGNativeAds.show("a", """{"layout": "fg_bn", "pauseGame": true, "closeCountdownMs": 1000}""")
        // With pauseGame that flag is cleared, so the window receives the back key.
        assertEquals(0, params().flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
        idle()
        val back = KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)
        // During the 1000 ms countdown, back is consumed (true) but closes nothing.
        assertTrue(window().dispatchKeyEvent(back))
        assertEquals(1, windows().size)
        idle(1000)
        // Once the countdown has run out, back closes the ad.
        window().dispatchKeyEvent(back)
        assertTrue(windows().isEmpty())
        assertEquals("closed a", events.last())
    }

    @Test
    fun anchorHeightAndDimPlaceTheWindow() {
        ready("a")
        val screen = activity.resources.displayMetrics
        // Fractions become pixel offsets from the top left. On a 1080 by 1920 screen, x is 540 and
        // y is 480, and a 0.5 fraction height is 960; the width stays wrap content and dim sets
        // FLAG_DIM_BEHIND.
        FGNativeAds.show("a", """{"layout": "fg_bn", "anchor": "coordinate", "x": 0.5, "y": 0.25,
            "heightMode": "fraction", "heightValue": 0.5, "dim": true}""")
        assertEquals(Gravity.TOP or Gravity.LEFT, params().gravity)
        assertEquals(screen.widthPixels / 2, params().x)
        assertEquals(screen.heightPixels / 4, params().y)
        assertEquals(screen.heightPixels / 2, params().height)
        assertEquals(WindowManager.LayoutParams.WRAP_CONTENT, params().width)
        assertTrue(params().flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND != 0)
        FGNativeAds.hide("a")
        // Anchor top centres horizontally, fill height gives MATCH_PARENT, and dim is off by
        // default.
        FGNativeAds.show("a", """{"layout": "fg_bn", "anchor": "top", "heightMode": "fill"}""")
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, params().gravity)
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params().height)
        assertEquals(0, params().flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    @Test
    fun orientationIsSetWhileShownThenRestored() {
        ready("a")
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
        // The orientation value is matched without case; the activity's earlier request, sensor
        // here, is put back on hide.
        FGNativeAds.show("a", """{"layout": "fg_bn", "orientation": "Landscape"}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)
        FGNativeAds.hide("a")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.requestedOrientation)
    }

    @Test
    fun hideKeepsTheAdForAReshow() {
        ready("a")
        // Hide keeps the ad, so the state returns to ready and a second show needs no new load.
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        FGNativeAds.hide("a")
        assertTrue(windows().isEmpty())
        assertEquals(listOf("state a showing", "shown a", "state a ready", "closed a"), events)
        assertTrue(FGNativeAds.isReady("a"))
        FGNativeAds.show("a", """{"layout": "fg_bn"}""")
        assertEquals(1, windows().size)
        assertEquals("shown a", events.last())
    }

    @Test
    fun closingWithANewerAdCachedLeavesReady() {
        ready("a")
        FGNativeAds.show("a", """{"layout": "fg_bn", "closeMode": "immediate"}""")
        FGNativeAds.load("a")
        idle()
        // Closing discards only the shown ad; the newer one loaded while it was up keeps the
        // placement ready.
        view(R.id.fg_window_close).performClick()
        assertEquals("closed a", events.last())
        assertTrue(FGNativeAds.isReady("a"))
    }

    @Test
    fun sequenceAutoNextShowsTheNextAd() {
        ready("a", "b")
        // autoNextMs shows the progress view. When 2000 ms run out, a closes to idle and b, next
        // in the sequence, shows in its place, so one window stays up.
        FGNativeAds.show("a", """{"layout": "fg_bn", "sequence": ["a", "b"], "autoNextMs": 2000}""")
        assertEquals(View.VISIBLE, view(R.id.fg_window_progress).visibility)
        idle(2100)
        assertEquals(
            listOf("state a showing", "shown a", "state a idle", "closed a", "state b showing", "shown b"),
            events.filter { it.startsWith("state") || it.startsWith("shown") || it.startsWith("closed") },
        )
        assertEquals(1, windows().size)
        // The last of the sequence has no next: its timer only closes it.
        idle(2100)
        assertTrue(windows().isEmpty())
        assertEquals("closed b", events.last())
    }

    @Test
    fun videoEndInASequenceShowsTheNextAd() {
        ready("video", "b")
        FGNativeAds.show("video", """{"layout": "fg_fs", "sequence": ["video", "b"]}""")
        // The video ends 5000 ms after its MediaView attaches, so at 4000 ms nothing has closed.
        // By 5100 ms the end has closed video and shown b; the filter drops b's impression and
        // revenue events.
        idle(4000)
        assertFalse("closed video" in events)
        idle(1100)
        assertEquals(listOf("closed video", "state b showing", "shown b"), events.filter { !it.startsWith("impression") && !it.startsWith("revenue") }.takeLast(3))
    }

    @Test
    fun collapseAndExpandByUserApiAndResume() {
        ready("a", "b")
        // The collapse button stays hidden for its 1000 ms countdown. A user collapse hides the
        // panel and a tap on the bubble expands it. The second API collapse adds no event because
        // the ad is already collapsed. Pause then resume expands the ad again under
        // expandOnActive. b is not shown, so setExpanded on b emits nothing.
        FGNativeAds.show("a", """{"layout": "fg_bn", "collapsible": true, "collapseCountdownMs": 1000, "expandOnActive": true}""")
        val collapse = view(R.id.fg_window_collapse)
        assertEquals(View.GONE, collapse.visibility)
        idle(1000)
        collapse.performClick()
        assertEquals(View.GONE, view(R.id.fg_window_panel).visibility)
        view(R.id.fg_window_bubble).performClick()
        assertEquals(View.VISIBLE, view(R.id.fg_window_panel).visibility)
        FGNativeAds.setExpanded("a", false)
        FGNativeAds.setExpanded("a", false)
        controller.pause().resume()
        FGNativeAds.setExpanded("b", false)
        assertEquals(
            listOf("expanded a false user", "expanded a true user", "expanded a false api", "expanded a true resume"),
            events.filter { it.startsWith("expanded") },
        )
    }

    @Test
    fun countdownsPauseWithTheActivity() {
        ready("a")
        // Only resumed time counts: 1000 ms pass before the pause, the 5000 ms while paused do not
        // count, and the last 1000 ms after resume reach the 2000 ms and close the window.
        FGNativeAds.show("a", """{"layout": "fg_bn", "autoCloseMs": 2000}""")
        idle(1000)
        controller.pause()
        idle(5000)
        assertEquals(1, windows().size)
        controller.resume()
        idle(1000)
        assertTrue(windows().isEmpty())
    }

    @Test
    fun hostControlsSitAboveTheAdOrTakeNoRoom() {
        ready("a")
        for (layout in listOf("fg_bn", "fg_mrec")) {
            FGNativeAds.load("a")
            idle()
            // Every control shows at once: collapse at 0 ms, a dimmed close with its countdown,
            // and sequence progress. None of them may overlap the label, headline or call to
            // action, in either layout.
            FGNativeAds.show("a", """{"layout": "$layout", "collapsible": true, "collapseCountdownMs": 0,
                "closeCountdownMs": 3000, "closeLocked": "dim", "sequence": ["a"]}""")
            idle(100)
            val controls = listOf(R.id.fg_window_collapse, R.id.fg_window_countdown, R.id.fg_window_close, R.id.fg_window_progress)
            for (asset in listOf(R.id.fg_ad_label, R.id.fg_ad_headline, R.id.fg_ad_cta)) {
                for (control in controls) assertFalse(layout, Rect.intersects(rect(control), rect(asset)))
            }
            FGNativeAds.hide("a")
        }
        // With closeMode none and no other controls, the content fills the panel exactly, so the
        // hidden controls take no room.
        FGNativeAds.show("a", """{"layout": "fg_bn", "closeMode": "none"}""")
        idle()
        assertEquals(rect(R.id.fg_window_panel), rect(R.id.fg_window_content))
    }

    /**
     * Bounds are in window coordinates, so views in different parents can be compared directly.
     */
    private fun rect(id: Int): Rect {
        val v = view(id)
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        return Rect(at[0], at[1], at[0] + v.width, at[1] + v.height)
    }
}
