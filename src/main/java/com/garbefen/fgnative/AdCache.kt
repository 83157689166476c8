package com.garbefen.fgnative

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Giữ tối đa 1 ad chờ show. Ad bị [put] thay hoặc bị [clear] bỏ thì destroy luôn.
 *
 * Không tự khoá: [Placement] gọi dưới monitor của nó.
 */
class AdCache {
    private var ad: NativeAd? = null

    fun put(ad: NativeAd) {
        val old = this.ad
        this.ad = ad
        if (old !== ad) old?.destroy()
    }

    /** Lấy ad ra khỏi cache (cache trống sau đó); null nếu không có. */
    fun take(): NativeAd? = ad.also { ad = null }

    fun has(): Boolean = ad != null

    fun clear() {
        ad?.destroy()
        ad = null
    }
}
