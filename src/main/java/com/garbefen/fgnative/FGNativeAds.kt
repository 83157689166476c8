package com.garbefen.fgnative

import android.app.Activity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * API public — bridge gọi 14 method dưới đây qua
 * `AndroidJavaClass("com.garbefen.fgnative.FGNativeAds")`.
 *
 * ## Contract thread
 *  - `load`, `loadAll`, `show`, `showInAdView`, `moveAdView`, `setExpanded`, `hide`, `destroy`,
 *    `destroyAll`, `openAdInspector` được đẩy sang main thread qua `MainThread.run`.
 *  - `initialize` chạy ngay tại thread gọi; gọi ngoài main thread → log `[W]`.
 *  - `isReady` chạy ngay tại thread gọi.
 *  - `setListener`, `setLogLevel`: không ràng buộc thread.
 *
 * ## Contract exception
 *  - Mỗi public API tự bọc thân method trong `try { … } catch (Throwable)` riêng → log `[E]` +
 *    route qua [EventHub.adFailed] (`-8`) để Unity không crash theo.
 *
 * Output: gọi side-effect trên [AdRegistry]/[EventHub].
 */
object FGNativeAds {

    /** Khởi tạo SDK + config-gate. Trả kết quả của [AdRegistry.initialize]. */
    @JvmStatic
    fun initialize(activity: Activity?, configJson: String?): Boolean {
        // arg validate TRƯỚC try — fail sớm, không cần throw.
        if (activity == null) {
            // Arguments are checked before the try. A null activity fires adFailed with code -5,
            // phase "config" and empty ids, then returns false without reaching AdRegistry.
            FGLog.e("initialize(): activity == null")
            EventHub.adFailed(
                "", "",
                FGError.json(FGError.CONFIG_INVALID, "initialize: activity == null", FGError.PHASE_CONFIG)
            )
            return false
        }
        // Whitespace-only JSON is rejected the same way as null or empty.
        if (configJson.isNullOrBlank()) {
            FGLog.e("initialize(): configJson rỗng")
            EventHub.adFailed(
                "", "",
                FGError.json(FGError.CONFIG_INVALID, "initialize: configJson rỗng", FGError.PHASE_CONFIG)
            )
            return false
        }
        // Calling from another thread only logs a warning. Initialization still runs right away on
        // the calling thread.
        if (!MainThread.isMain()) {
            FGLog.w("initialize() gọi từ thread '${Thread.currentThread().name}' — nên gọi ở main thread")
        }
        // Any throwable from AdRegistry.initialize turns into false plus adFailed code -8. Unity
        // sees a failed init rather than a crash.
        return try {
            AdRegistry.initialize(activity, configJson)
        } catch (t: Throwable) {
            FGLog.e("initialize() ném exception", t)
            EventHub.adFailed(
                "", "",
                FGError.json(FGError.INTERNAL, "internal error ở initialize: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_CONFIG)
            )
            false
        }
    }

    /** Đăng ký listener Unity. `null` để gỡ. */
    @JvmStatic
    fun setListener(listener: FGNativeAdListener?) {
        EventHub.setListener(listener)
    }

    /** Override log level runtime; `null` coi như chuỗi rỗng. */
    @JvmStatic
    fun setLogLevel(level: String?) {
        // A null level is passed on as an empty string, so FGLog.setLevel never receives null.
        FGLog.setLevel(level.orEmpty())
    }

    /** Load quảng cáo cho [placementId]. */
    @JvmStatic
    fun load(placementId: String?) {
        // Null is turned into an empty id before posting. AdRegistry always gets a non-null id,
        // and the failure event carries the same id.
        val id = placementId.orEmpty()
        // The try sits inside the block, so it covers the work wherever MainThread.run executes
        // it.
        MainThread.run {
            val label = "load('$id')"
            try {
                AdRegistry.load(id)
            } catch (t: Throwable) {
                FGLog.e("$label ném exception — bridge chặn lại để Unity không crash theo", t)
                // The failure event names the placement but leaves the second id empty. The phase
                // is "load".
                EventHub.adFailed(
                    id, "",
                    FGError.json(FGError.INTERNAL, "internal error ở $label: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_LOAD)
                )
            }
        }
    }

    /** Load quảng cáo cho mọi placement đã khai. */
    @JvmStatic
    fun loadAll() {
        // loadAll has no placement, so a failure is reported with both ids empty.
        MainThread.run {
            try {
                AdRegistry.loadAll()
            } catch (t: Throwable) {
                FGLog.e("loadAll() ném exception — bridge chặn lại để Unity không crash theo", t)
                EventHub.adFailed(
                    "", "",
                    FGError.json(FGError.INTERNAL, "internal error ở loadAll(): ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_LOAD)
                )
            }
        }
    }

    /** `true` khi placement [placementId] báo sẵn sàng. */
    @JvmStatic
    fun isReady(placementId: String?): Boolean {
        val id = placementId.orEmpty()
        // isReady runs on the caller's thread and never sends adFailed. Every failure path here
        // only logs and returns false.
        return try {
            // Guard khai báo TRƯỚC find(): chưa init mà gọi isReady → log sai ngữ cảnh + mọi ad bị
            // coi là "không khai". Đây là đường duy nhất Unity gọi mà không qua MainThread.run.
            if (!AdRegistry.isInitialized) {
                FGLog.e("isReady('$id') gọi trước initialize() → false")
                false
            } else {
                val p = AdRegistry.find(id)
                if (p == null) {
                    FGLog.e("isReady('$id'): placement không khai trong config → false")
                    false
                } else {
                    // Readiness comes straight from the placement, with no extra check at this
                    // layer.
                    p.isReady()
                }
            }
        } catch (t: Throwable) {
            FGLog.e("isReady('$id') ném exception → false", t)
            false
        }
    }

    /**
     * Render quảng cáo sẵn sàng của placement theo [specJson]; `null` được đổi thành `""`.
     */
    @JvmStatic
    fun show(placementId: String?, specJson: String?) {
        val id = placementId.orEmpty()
        // A null spec is passed on as an empty string, so AdRegistry.show never receives null.
        val spec = specJson.orEmpty()
        MainThread.run {
            val label = "show('$id')"
            try {
                AdRegistry.show(id, spec)
            } catch (t: Throwable) {
                FGLog.e("$label ném exception — bridge chặn lại để Unity không crash theo", t)
                EventHub.adFailed(
                    id, "",
                    FGError.json(FGError.INTERNAL, "internal error ở $label: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_SHOW)
                )
            }
        }
    }

    /**
     * Hiển thị ad của [placementId] trong [NativeAdView] do khách dựng qua [builder] — xem
     * [AdRegistry.showInAdView].
     */
    @JvmStatic
    fun showInAdView(placementId: String?, builder: ((NativeAd) -> NativeAdView)?) {
        val id = placementId.orEmpty()
        MainThread.run {
            val label = "showInAdView('$id')"
            try {
                // The builder is handed on unchanged. Any exception it throws while AdRegistry
                // calls it is caught below as code -8.
                AdRegistry.showInAdView(id, builder)
            } catch (t: Throwable) {
                FGLog.e("$label ném exception — bridge chặn lại để Unity không crash theo", t)
                EventHub.adFailed(
                    id, "",
                    FGError.json(FGError.INTERNAL, "internal error ở $label: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_SHOW)
                )
            }
        }
    }

    /**
     * Chuyển ad của placement sang [NativeAdView] mới do khách dựng qua [builder] — xem
     * [AdRegistry.moveAdView].
     */
    @JvmStatic
    fun moveAdView(placementId: String?, builder: ((NativeAd) -> NativeAdView)?) {
        val id = placementId.orEmpty()
        MainThread.run {
            val label = "moveAdView('$id')"
            try {
                AdRegistry.moveAdView(id, builder)
            } catch (t: Throwable) {
                FGLog.e("$label ném exception — bridge chặn lại để Unity không crash theo", t)
                EventHub.adFailed(
                    id, "",
                    FGError.json(FGError.INTERNAL, "internal error ở $label: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_SHOW)
                )
            }
        }
    }

    /** Mở/đóng placement; placement không có trong registry → log `[W]` và bỏ qua. */
    @JvmStatic
    fun setExpanded(placementId: String?, expanded: Boolean) {
        val id = placementId.orEmpty()
        MainThread.run {
            val label = "setExpanded('$id', $expanded)"
            try {
                // The placement is looked up directly here, not through an AdRegistry action. A
                // missing placement only logs a warning and sends no adFailed event.
                val p = AdRegistry.find(id)
                if (p == null) {
                    FGLog.w("[$id] setExpanded($expanded) nhưng placement không có trong registry — bỏ qua")
                } else {
                    p.requestExpanded(expanded)
                }
            } catch (t: Throwable) {
                FGLog.e("$label ném exception — bridge chặn lại để Unity không crash theo", t)
                // Failures here are reported under phase "show", the same as showInAdView and
                // moveAdView.
                EventHub.adFailed(
                    id, "",
                    FGError.json(FGError.INTERNAL, "internal error ở $label: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_SHOW)
                )
            }
        }
    }

    /** Ẩn placement. */
    @JvmStatic
    fun hide(placementId: String?) {
        val id = placementId.orEmpty()
        MainThread.run {
            val label = "hide('$id')"
            try {
                AdRegistry.hide(id)
            } catch (t: Throwable) {
                FGLog.e("$label ném exception — bridge chặn lại để Unity không crash theo", t)
                // hide, destroy, destroyAll and openAdInspector report failures under phase
                // "config".
                EventHub.adFailed(
                    id, "",
                    FGError.json(FGError.INTERNAL, "internal error ở $label: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_CONFIG)
                )
            }
        }
    }

    /** Giải phóng tài nguyên placement. */
    @JvmStatic
    fun destroy(placementId: String?) {
        val id = placementId.orEmpty()
        MainThread.run {
            val label = "destroy('$id')"
            try {
                AdRegistry.destroy(id)
            } catch (t: Throwable) {
                FGLog.e("$label ném exception — bridge chặn lại để Unity không crash theo", t)
                EventHub.adFailed(
                    id, "",
                    FGError.json(FGError.INTERNAL, "internal error ở $label: ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_CONFIG)
                )
            }
        }
    }

    /** Destroy mọi placement. */
    @JvmStatic
    fun destroyAll() {
        MainThread.run {
            try {
                AdRegistry.destroyAll()
            } catch (t: Throwable) {
                FGLog.e("destroyAll() ném exception — bridge chặn lại để Unity không crash theo", t)
                EventHub.adFailed(
                    "", "",
                    FGError.json(FGError.INTERNAL, "internal error ở destroyAll(): ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_CONFIG)
                )
            }
        }
    }

    /** Mở Ad Inspector overlay trên Activity còn sống. */
    @JvmStatic
    fun openAdInspector() {
        MainThread.run {
            try {
                // The activity is read when the block runs on the main thread, not when
                // openAdInspector is called. A null activity only logs and sends no adFailed.
                val act: Activity? = AdRegistry.activity()
                if (act == null) {
                    FGLog.e("openAdInspector(): không còn Activity sống — bỏ qua")
                } else {
                    // The callback fires when the inspector closes. A null error means a normal
                    // close.
                    MobileAds.openAdInspector(act) { error ->
                        if (error == null) {
                            // Đóng bình thường.
                            FGLog.i("Ad Inspector đã đóng")
                        } else {
                            // Lỗi → log code + message.
                            FGLog.e("Ad Inspector fail: ${error.code} ${error.message}")
                        }
                    }
                }
            } catch (t: Throwable) {
                FGLog.e("openAdInspector() ném exception — bridge chặn lại để Unity không crash theo", t)
                EventHub.adFailed(
                    "", "",
                    FGError.json(FGError.INTERNAL, "internal error ở openAdInspector(): ${t.javaClass.simpleName} ${t.message}", FGError.PHASE_CONFIG)
                )
            }
        }
    }

    /** Chạy [block]; exception → log `[E]` + báo adFailed(-8) cho [placementId] ở [phase]. */
    private fun safe(what: String, placementId: String, phase: String, block: () -> Unit) {
        try {
            block()
        } catch (t: Throwable) {
            FGLog.e("$what ném exception — bridge chặn lại để Unity không crash theo", t)
            EventHub.adFailed(
                placementId, "",
                FGError.json(FGError.INTERNAL, "internal error ở $what: ${t.javaClass.simpleName} ${t.message}", phase)
            )
        }
    }
}
