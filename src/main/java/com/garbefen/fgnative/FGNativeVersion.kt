package com.garbefen.fgnative

/**
 * Hằng phiên bản của SDK. [get] trả cùng giá trị với [NAME].
 */
object FGNativeVersion {
    const val NAME = "0.13.0-dev"
    /**
     * Exposes the constant as a static method for bridge callers.
     */
    @JvmStatic fun get(): String = NAME
}
