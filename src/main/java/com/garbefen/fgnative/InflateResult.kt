package com.garbefen.fgnative

import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Kết quả inflate: [Ok] mang root [NativeAdView]; [Err] mang message lỗi.
 */
internal sealed class InflateResult {
    /**
     * The sealed class limits results to these two cases, so a when over them needs no else
     * branch.
     */
    class Ok(val root: NativeAdView) : InflateResult()
    class Err(val message: String) : InflateResult()
}
