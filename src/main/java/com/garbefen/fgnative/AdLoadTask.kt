/*
 * Runs one native ad request through AdLoader. start builds the loader: each delivered ad goes
 * through onAd, and failure, impression and click arrive through the AdListener. Every outcome is
 * handed to the owner's callbacks together with this task. One flag, set by cancel, gates all of
 * these paths, including the paid-event listener that onAd attaches to each ad.
 */
package com.garbefen.fgnative

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Một request GMA cho 1 placement. Ad về được gắn paid-event → [RevenueSink]; impression/click
 * của ad chuyển cho [onImpression]/[onClicked].
 *
 * Sau [cancel] không chuyển gì nữa; ad về muộn bị destroy.
 */
internal class AdLoadTask(
    private val context: Context,
    private val placementId: String,
    private val adUnitId: String,
    private val onLoaded: (AdLoadTask, NativeAd) -> Unit,
    private val onFailed: (AdLoadTask, LoadAdError) -> Unit,
    private val onImpression: (AdLoadTask) -> Unit,
    private val onClicked: (AdLoadTask) -> Unit,
) {
    /**
     * Volatile so that a cancel made on one thread is seen by callbacks running on another.
     */
    @Volatile
    private var cancelled = false

    fun start() {
        FGLog.d("[$placementId] request ad unit $adUnitId")
        // Each start builds a new AdLoader, so calling it twice issues two requests that share one
        // cancel flag.
        AdLoader.Builder(context, adUnitId)
            .forNativeAd { ad -> onAd(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (!cancelled) onFailed(this@AdLoadTask, error)
                }

                override fun onAdImpression() {
                    if (!cancelled) onImpression(this@AdLoadTask)
                }

                override fun onAdClicked() {
                    if (!cancelled) onClicked(this@AdLoadTask)
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    private fun onAd(ad: NativeAd) {
        if (cancelled) {
            FGLog.d("[$placementId] ad về sau cancel → destroy")
            ad.destroy()
            return
        }
        // The flag is read at each paid event, so revenue stops after cancel even for an ad that
        // was already handed over.
        ad.setOnPaidEventListener { value ->
            if (!cancelled) RevenueSink.emit(placementId, adUnitId, value, ad.responseInfo)
        }
        onLoaded(this, ad)
    }

    fun cancel() {
        // Only sets the flag: a request in flight still completes, and onAd then destroys its ad.
        cancelled = true
    }
}
