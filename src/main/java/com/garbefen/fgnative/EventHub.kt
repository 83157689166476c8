/*
 * Forwards each library event to the registered listener on the calling thread. Each method reads
 * the single listener field once and passes its arguments through unchanged, so events are never
 * queued for a listener set later.
 */
package com.garbefen.fgnative

/**
 * Cửa ra duy nhất của event lib → [FGNativeAdListener] mà bridge đăng ký. Chưa có listener thì
 * event bị bỏ.
 */
object EventHub {
    /**
     * Volatile so that a listener set on one thread is seen by events raised on another.
     */
    @Volatile
    private var listener: FGNativeAdListener? = null

    /**
     * Null stops delivery; events raised in the meantime are lost, not buffered.
     */
    fun setListener(listener: FGNativeAdListener?) {
        this.listener = listener
    }

    fun adLoaded(placementId: String, adUnitId: String, fromCache: Boolean) {
        listener?.onAdLoaded(placementId, adUnitId, fromCache)
    }

    /**
     * errorJson comes ready-built. An empty placementId marks errors not tied to one placement,
     * such as a bad config or loadAll before initialize.
     */
    fun adFailed(placementId: String, adUnitId: String, errorJson: String) {
        listener?.onAdFailed(placementId, adUnitId, errorJson)
    }

    fun adShown(placementId: String) {
        listener?.onAdShown(placementId)
    }

    fun adImpression(placementId: String) {
        listener?.onAdImpression(placementId)
    }

    fun adClicked(placementId: String) {
        listener?.onAdClicked(placementId)
    }

    fun adClosed(placementId: String) {
        listener?.onAdClosed(placementId)
    }

    fun adRevenue(placementId: String, revenueJson: String) {
        listener?.onAdRevenue(placementId, revenueJson)
    }

    fun placementState(placementId: String, state: String) {
        listener?.onPlacementState(placementId, state)
    }

    fun adExpandedChanged(placementId: String, expanded: Boolean, source: String) {
        listener?.onAdExpandedChanged(placementId, expanded, source)
    }
}
