/*
 * Base for the Robolectric tests of the library. Before each test it starts a bare Activity and
 * installs a listener that turns each callback into one short line in events, so tests can compare
 * exact callback order with list equality. After each test, destroyAll and a null listener return
 * the process-wide registry to its state before initialize, so no placements carry over. Helpers
 * cover the shared config, advancing the main looper and finding the ad windows.
 */
package com.garbefen.fgnative

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.WindowManagerGlobal
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Plays the Unity game: a live Activity, a listener recording every event as one line. */
@RunWith(RobolectricTestRunner::class)
abstract class AdTestBase {
    protected val events = mutableListOf<String>()
    protected lateinit var controller: ActivityController<Activity>
    protected val activity: Activity get() = controller.get()

    @Before
    fun startGame() {
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        FGNativeAds.setListener(object : FGNativeAdListener {
            override fun onAdLoaded(placementId: String, adUnitId: String, fromCache: Boolean) {
                // Only the placement and fromCache are recorded, e.g. "loaded a true".
                events += "loaded $placementId $fromCache"
            }
            override fun onAdFailed(placementId: String, adUnitId: String, errorJson: String) {
                val e = JSONObject(errorJson)
                // An empty placement id yields a double space, e.g. "failed  -5 config lib" for a
                // bad config.
                events += "failed $placementId ${e.getInt("code")} ${e.getString("phase")} ${e.getString("source")}"
            }
            override fun onAdShown(placementId: String) { events += "shown $placementId" }
            override fun onAdImpression(placementId: String) { events += "impression $placementId" }
            override fun onAdClicked(placementId: String) { events += "clicked $placementId" }
            override fun onAdClosed(placementId: String) { events += "closed $placementId" }
            override fun onAdRevenue(placementId: String, revenueJson: String) { events += "revenue $placementId $revenueJson" }
            override fun onPlacementState(placementId: String, state: String) { events += "state $placementId $state" }
            override fun onAdExpandedChanged(placementId: String, expanded: Boolean, source: String) {
                events += "expanded $placementId $expanded $source"
            }
        })
    }

    @After
    fun endGame() {
        FGNativeAds.destroyAll()
        FGNativeAds.setListener(null)
    }

    /**
     * Declares four placements: a and b on UNIT, bad on an unusable unit id, and video on
     * VIDEO_UNIT. extra is spliced in after the placements array, so it must begin with a comma.
     */
    protected fun init(extra: String = "") = FGNativeAds.initialize(
        activity,
        """{"placements": [{"id": "a", "adUnitId": "$UNIT"}, {"id": "b", "adUnitId": "$UNIT"},
            {"id": "bad", "adUnitId": "not-a-unit"}, {"id": "video", "adUnitId": "$VIDEO_UNIT"}]$extra}""",
    )

    /** Lets [ms] of the main looper's time pass. */
    protected fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** initialize, load [ids] and wait for them, then forget the events so far. */
    protected fun ready(vararg ids: String) {
        init()
        ids.forEach { FGNativeAds.load(it) }
        // With 0 ms this runs only what is already due on the main looper; the tests rely on it
        // for MobileAds start-up and the loads to finish.
        idle()
        events.clear()
    }

    /** The ad windows now added to the WindowManager. */
    protected fun windows(): List<View> =
        WindowManagerGlobal.getInstance().windowViews.filter { it.findViewById<View>(R.id.fg_window_content) != null }

    companion object {
        const val UNIT = "ca-app-pub-3940256099942544/2247696110"
        const val VIDEO_UNIT = "ca-app-pub-3940256099942544/1044960115"
    }
}
