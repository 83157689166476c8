package com.garbefen.fgnative

import android.view.ViewGroup
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Host cho ad nằm trong [NativeAdView] do app tự dựng (showInAdView/moveAdView) — không cửa sổ.
 * Chỉ gọi trên main thread.
 */
internal class AdExternalHost(
    private val placementId: String,
    private val onShown: () -> Unit,
) {
    private var ref: ShownRef? = null
    private var adView: NativeAdView? = null

    /** Gắn ad vào view của app rồi báo [onShown]. */
    fun show(ref: ShownRef, adView: NativeAdView) {
        adView.nativeAd = ref.ad
        this.ref = ref
        this.adView = adView
        FGLog.d("[$placementId] ad hiện trong NativeAdView của app")
        onShown()
    }

    /** Gỡ view của ad khỏi layout app; trả ad đang hiện, null nếu không có. */
    fun detach(): ShownRef? {
        val shown = ref ?: return null
        adView?.removeFromParent()
        ref = null
        adView = null
        return shown
    }

    fun isShowing(): Boolean = ref != null

    fun currentAd(): NativeAd? = ref?.ad

    /** Chuyển [ad] sang [newAdView]; false nếu [ad] không còn là ad đang hiện. */
    fun moved(ad: NativeAd, newAdView: NativeAdView): Boolean {
        if (ref?.ad !== ad) return false
        adView?.removeFromParent()
        newAdView.nativeAd = ad
        adView = newAdView
        FGLog.d("[$placementId] ad chuyển sang NativeAdView mới")
        return true
    }

    private fun NativeAdView.removeFromParent() {
        (parent as? ViewGroup)?.removeView(this)
    }
}
