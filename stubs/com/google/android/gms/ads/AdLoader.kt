// Stand-in for Google Mobile Ads (not served here): only the members fgnative calls. Compiled
// with the library, left out of its jar.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Answers [loadAd] later on the main looper: an ad unit id of the form `ca-app-pub-<digits>/<digits>`
 * gets a [NativeAd] of test assets naming that unit, any other id `onAdFailedToLoad`.
 */
class AdLoader private constructor(
    private val adUnitId: String,
    private val nativeAdListener: NativeAd.OnNativeAdLoadedListener?,
    private val adListener: AdListener,
) {
    fun loadAd(request: AdRequest) {
        Handler(Looper.getMainLooper()).post {
            if (AD_UNIT_ID.matches(adUnitId)) {
                nativeAdListener?.onNativeAdLoaded(NativeAd(adUnitId, adUnitId == SAMPLE_NATIVE_VIDEO, adListener))
            } else {
                adListener.onAdFailedToLoad(
                    LoadAdError(ERROR_CODE_INVALID_REQUEST, "Invalid ad unit id '$adUnitId'", DOMAIN)
                )
            }
        }
    }

    class Builder(context: Context, private val adUnitId: String) {
        private var nativeAdListener: NativeAd.OnNativeAdLoadedListener? = null
        private var adListener: AdListener = object : AdListener() {}

        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = apply { nativeAdListener = listener }
        fun withAdListener(listener: AdListener) = apply { adListener = listener }
        fun build() = AdLoader(adUnitId, nativeAdListener, adListener)
    }

    private companion object {
        val AD_UNIT_ID = Regex("ca-app-pub-\\d+/\\d+")
        const val SAMPLE_NATIVE_VIDEO = "ca-app-pub-3940256099942544/1044960115"
        const val ERROR_CODE_INVALID_REQUEST = 1
        const val DOMAIN = "com.google.android.gms.ads"
    }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
    open fun onAdImpression() {}
    open fun onAdClicked() {}
}

class LoadAdError(val code: Int, val message: String, val domain: String)

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long)

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

class ResponseInfo(val loadedAdapterResponseInfo: AdapterResponseInfo?)

class AdapterResponseInfo(val adapterClassName: String, val adSourceName: String)

/** Media of an ad; [hasVideoContent] only for the sample native-video unit. */
class MediaContent(private val video: Boolean) {
    val videoController = VideoController()
    fun hasVideoContent() = video
}

class VideoController {
    var videoLifecycleCallbacks: VideoLifecycleCallbacks? = null

    abstract class VideoLifecycleCallbacks {
        open fun onVideoEnd() {}
    }
}
