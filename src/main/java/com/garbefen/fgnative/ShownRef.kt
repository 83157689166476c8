package com.garbefen.fgnative

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Ad đang hiển thị + loadtask gốc (có thể null).
 */
internal class ShownRef(val ad: NativeAd, val owner: AdLoadTask?)
