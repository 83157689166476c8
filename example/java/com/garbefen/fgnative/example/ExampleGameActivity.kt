/*
 * A demo Activity that drives the ad library the way a game bridge would. In onCreate it registers
 * itself as the listener, initializes with a JSON config and loads every placement. Every callback
 * prints one line. onAdLoaded then picks a display path by placement id: the interstitial is shown
 * with a JSON display spec, and the banner gets a headline-only NativeAdView built inside the
 * Activity's own FrameLayout.
 */
package com.garbefen.fgnative.example

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.TextView
import com.garbefen.fgnative.FGNativeAdListener
import com.garbefen.fgnative.FGNativeAds
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Plays the Unity game's part, as its C# bridge would: a listener that prints every event,
 * initialize with two placements, loadAll; once loaded, "interstitial" is shown through the app
 * layout `fgx_example` and "banner" goes into a view of the game's own with showInAdView.
 */
class ExampleGameActivity : Activity(), FGNativeAdListener {
    private lateinit var content: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        content = FrameLayout(this)
        setContentView(content)
        // The listener goes first, because initialize reports a bad config through it, and events
        // raised with no listener set are dropped.
        FGNativeAds.setListener(this)
        FGNativeAds.initialize(this, CONFIG)
        // Loads made before MobileAds finishes starting are held by the library and fired once it
        // is ready, so loadAll can directly follow initialize.
        FGNativeAds.loadAll()
    }

    /**
     * fromCache is true when a load found an ad already waiting; a later load of a ready placement
     * reports this at once.
     */
    override fun onAdLoaded(placementId: String, adUnitId: String, fromCache: Boolean) {
        println("onAdLoaded $placementId $adUnitId fromCache=$fromCache")
        // Ids other than the two in CONFIG fall through and are only printed.
        when (placementId) {
            "interstitial" -> FGNativeAds.show(placementId, SPEC)
            "banner" -> FGNativeAds.showInAdView(placementId) { ad ->
                NativeAdView(this).also { view ->
                    val headline = TextView(this).apply { text = ad.headline }
                    view.addView(headline)
                    // Setting headlineView registers the TextView as the ad's headline asset in
                    // the NativeAdView.
                    view.headlineView = headline
                    // The builder attaches the view itself; when the library detaches the ad, it
                    // removes the view from this parent.
                    content.addView(view)
                }
            }
        }
    }

    override fun onAdFailed(placementId: String, adUnitId: String, errorJson: String) =
        println("onAdFailed $placementId $adUnitId $errorJson")

    override fun onAdShown(placementId: String) = println("onAdShown $placementId")

    override fun onAdImpression(placementId: String) = println("onAdImpression $placementId")

    override fun onAdClicked(placementId: String) = println("onAdClicked $placementId")

    override fun onAdClosed(placementId: String) = println("onAdClosed $placementId")

    override fun onAdRevenue(placementId: String, revenueJson: String) = println("onAdRevenue $placementId $revenueJson")

    /**
     * state is a lowercase state name, such as loading, ready or failed.
     */
    override fun onPlacementState(placementId: String, state: String) = println("onPlacementState $placementId $state")

    override fun onAdExpandedChanged(placementId: String, expanded: Boolean, source: String) =
        println("onAdExpandedChanged $placementId $expanded $source")

    private companion object {
        const val CONFIG = """{"logLevel": "debug", "placements": [
            {"id": "interstitial", "adUnitId": "ca-app-pub-3940256099942544/2247696110"},
            {"id": "banner", "adUnitId": "ca-app-pub-3940256099942544/2247696110"}]}"""
        // closeCountdownMs keeps the close button locked for 2000 ms, and autoCloseMs closes the
        // window after 4000 ms. Both timers pause while the Activity is paused.
        const val SPEC = """{"layout": "fgx_example", "anchor": "center", "heightMode": "wrap",
            "closeCountdownMs": 2000, "autoCloseMs": 4000}"""
    }
}
