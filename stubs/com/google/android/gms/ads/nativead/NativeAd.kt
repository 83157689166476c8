// Stand-in for Google Mobile Ads (not served here): only the members fgnative calls. Compiled
// with the library, left out of its jar.
package com.google.android.gms.ads.nativead

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.AdapterResponseInfo
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.ResponseInfo

/**
 * A loaded ad of test assets naming its ad unit. Reports one impression and one paid event soon
 * after a [NativeAdView] holding it is first attached to a window, and a click on a registered
 * asset view; nothing once destroyed.
 */
class NativeAd internal constructor(adUnitId: String, video: Boolean, private val adListener: AdListener) {
    val headline: String? = "Test ad $adUnitId"
    val body: String? = "Test body of $adUnitId"
    val callToAction: String? = "Install"
    val advertiser: String? = "Test advertiser"
    val store: String? = "Test store"
    val price: String? = "Free"
    val icon: Image? = Image(ColorDrawable(Color.rgb(0x21, 0x96, 0xF3)))
    val starRating: Double? = 4.5
    val mediaContent: MediaContent? = MediaContent(video)
    val responseInfo: ResponseInfo? = ResponseInfo(AdapterResponseInfo(AdLoader::class.java.name, "stand-in"))

    private var paidListener: OnPaidEventListener? = null
    private var impressed = false
    private var destroyed = false

    fun setOnPaidEventListener(listener: OnPaidEventListener?) {
        paidListener = listener
    }

    fun destroy() {
        destroyed = true
    }

    internal fun recordImpression() {
        if (destroyed || impressed) return
        impressed = true
        adListener.onAdImpression()
        paidListener?.onPaidEvent(AdValue(PRECISION_ESTIMATED, "USD", 1500L))
    }

    internal fun recordClick() {
        if (!destroyed) adListener.onAdClicked()
    }

    class Image(val drawable: Drawable?)

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(ad: NativeAd)
    }

    private companion object {
        const val PRECISION_ESTIMATED = 1
    }
}

/** Holds the asset views and the ad; a click on a registered asset view is the ad's click. */
class NativeAdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var headlineView: View? = null
    var bodyView: View? = null
    var callToActionView: View? = null
    var advertiserView: View? = null
    var storeView: View? = null
    var priceView: View? = null
    var iconView: View? = null
    var starRatingView: View? = null
    var mediaView: MediaView? = null
    var adChoicesView: AdChoicesView? = null

    var nativeAd: NativeAd? = null
        set(ad) {
            field = ad
            listOfNotNull(headlineView, bodyView, callToActionView, advertiserView, storeView, priceView, iconView, starRatingView, mediaView)
                .forEach { it.setOnClickListener { nativeAd?.recordClick() } }
            if (isAttachedToWindow) post { nativeAd?.recordImpression() }
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { nativeAd?.recordImpression() }
    }
}

/** Plays the ad's video, if it has one: it ends [VIDEO_MS] after the view is attached to a window. */
class MediaView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var mediaContent: MediaContent? = null

    private val videoEnd = Runnable { mediaContent?.videoController?.videoLifecycleCallbacks?.onVideoEnd() }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (mediaContent?.hasVideoContent() == true) postDelayed(videoEnd, VIDEO_MS)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(videoEnd)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val VIDEO_MS = 5_000L
    }
}

class AdChoicesView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
