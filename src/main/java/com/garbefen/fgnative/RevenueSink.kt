package com.garbefen.fgnative

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.ResponseInfo
import org.json.JSONObject

/**
 * Thu paid event (ad revenue) của lib: log lib-side + sink ra EventHub cho ngoài tự nghe.
 *
 * Shape JSON cố định: `adUnit`/`adValue`/`currencyCode`/`precisionType`/`mediationAdapterName`.
 */
internal object RevenueSink {

    /** Fallback mediation adapter name khi SDK không trả ResponseInfo/loaded adapter. */
    private const val UNKNOWN_ADAPTER = "unknown"

    /**
     * Emit 1 event revenue: log lib-side rồi sink ra EventHub.
     * @param placementId id placement để gắn vào log lib-side.
     * @param adUnitId    ad unit id gốc.
     * @param adValue     giá trị revenue từ AdMob (micros, currency, precision).
     * @param responseInfo ResponseInfo để lấy tên adapter mediation (có thể null
     *   → dùng [UNKNOWN_ADAPTER]).
     */
    fun emit(
        placementId: String,
        adUnitId: String,
        adValue: AdValue,
        responseInfo: ResponseInfo?
    ) {
        // Always a non-null string, falling back to "unknown" when no loaded adapter info exists.
        val adapterName = adapterName(responseInfo)

        // currencyCode null → ""; precisionType là Int (PrecisionType.*).
        val json = JSONObject()
            .put("adUnit", adUnitId)
            .put("adValue", adValue.valueMicros)
            .put("currencyCode", adValue.currencyCode.orEmpty())
            .put("precisionType", adValue.precisionType)
            .put("mediationAdapterName", adapterName)

        // Serialized once, so the logged string and the emitted string are identical.
        val payload = json.toString()

        // Log lib-side: thấy revenue trong logcat ngay, không phụ thuộc app lắng nghe.
        FGLog.d("[$placementId] paid event $payload")

        // Sink ra ngoài qua EventHub.
        EventHub.adRevenue(placementId, payload)
    }

    /**
     * Lấy tên mediation adapter — ưu tiên [ResponseInfo.getLoadedAdapterResponseInfo]
     * `.getAdapterClassName()`, fallback `.getAdSourceName()`, cuối cùng [UNKNOWN_ADAPTER].
     */
    private fun adapterName(responseInfo: ResponseInfo?): String {
        // A null responseInfo and a missing loaded adapter both give UNKNOWN_ADAPTER.
        val loaded = responseInfo?.loadedAdapterResponseInfo
            ?: return UNKNOWN_ADAPTER
        val className = loaded.adapterClassName
        // A blank class name falls through to the source name, and a blank source name falls
        // through to "unknown".
        if (className.isNotBlank()) return className
        val sourceName = loaded.adSourceName
        if (sourceName.isNotBlank()) return sourceName
        return UNKNOWN_ADAPTER
    }
}
