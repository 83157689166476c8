// Stand-in for Google Mobile Ads (not served here): only the members fgnative calls. Compiled
// with the library, left out of its jar.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/** Initialization, request configuration and the Ad Inspector. */
object MobileAds {
    private var configuration = RequestConfiguration.Builder().build()

    /** Completes later, on the main looper. */
    @JvmStatic
    fun initialize(context: Context, listener: OnInitializationCompleteListener) {
        Handler(Looper.getMainLooper()).post { listener.onInitializationComplete(object : InitializationStatus {}) }
    }

    @JvmStatic
    fun setRequestConfiguration(configuration: RequestConfiguration) {
        this.configuration = configuration
    }

    /** Opens only on a test device: without a test device id the listener gets an error. */
    @JvmStatic
    fun openAdInspector(context: Context, listener: OnAdInspectorClosedListener) {
        val error = if (configuration.testDeviceIds.isEmpty()) {
            AdInspectorError(AdInspectorError.ERROR_CODE_NOT_IN_TEST_MODE, "Ad Inspector needs a test device id")
        } else {
            null
        }
        Handler(Looper.getMainLooper()).post { listener.onAdInspectorClosed(error) }
    }
}

class RequestConfiguration private constructor(val testDeviceIds: List<String>) {
    class Builder {
        private var testDeviceIds: List<String> = emptyList()
        fun setTestDeviceIds(testDeviceIds: List<String>?) = apply { this.testDeviceIds = testDeviceIds.orEmpty() }
        fun build() = RequestConfiguration(testDeviceIds)
    }
}

class AdInspectorError(val code: Int, val message: String) {
    companion object {
        const val ERROR_CODE_NOT_IN_TEST_MODE = 2
    }
}

fun interface OnAdInspectorClosedListener {
    fun onAdInspectorClosed(error: AdInspectorError?)
}
