package com.garbefen.fgnative

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import java.lang.ref.WeakReference

/**
 * Sổ placement của lib: giữ config-gate, context, Activity đang sống và mọi [Placement] khai
 * trong config. [FGNativeAds] gọi vào đây trên main thread (trừ [find] từ `isReady`).
 */
internal object AdRegistry {

    @Volatile
    var isInitialized = false
        private set

    /** MobileAds.initialize đã xong — load gọi trước đó chờ [Placement.onGmaReady]. */
    @Volatile
    var gmaReady = false
        private set

    /** Application context; null trước initialize và sau destroyAll. */
    @Volatile
    var appContext: Context? = null
        private set

    /** Placement theo id, thứ tự như config; thay nguyên map nên đọc được từ thread khác. */
    @Volatile
    private var placements: Map<String, Placement> = emptyMap()

    @Volatile
    private var activityRef: WeakReference<Activity>? = null

    /**
     * Parse config, áp logLevel + testDeviceIds, dựng placement, hook vòng đời Activity rồi init
     * MobileAds. Config lỗi → adFailed(-5, config) + false. Gọi lại khi đã init → bỏ qua, true.
     */
    fun initialize(activity: Activity, configJson: String): Boolean {
        if (isInitialized) {
            FGLog.w("initialize() gọi lại khi đã init — bỏ qua, giữ config cũ")
            return true
        }
        val config = when (val r = FGConfig.parse(configJson)) {
            is ConfigResult.Err -> {
                FGLog.e("initialize(): config lỗi — ${r.message}")
                EventHub.adFailed("", "", FGError.json(FGError.CONFIG_INVALID, r.message, FGError.PHASE_CONFIG))
                return false
            }
            is ConfigResult.Ok -> r.config
        }
        FGLog.setLevel(config.logLevel)
        MobileAds.setRequestConfiguration(
            RequestConfiguration.Builder().setTestDeviceIds(config.testDeviceIds).build()
        )
        appContext = activity.applicationContext
        attachActivity(activity)
        placements = config.placements.mapValues { (_, pc) -> Placement(pc, EventHub) }
        PlacementLifecycle.register(activity.application)
        isInitialized = true
        FGLog.i("initialize(): ${placements.size} placement ${placements.keys}")
        MobileAds.initialize(activity) {
            FGLog.d("MobileAds init xong → bắn các load đang chờ")
            gmaReady = true
            all().forEach { it.onGmaReady() }
        }
        return true
    }

    fun find(id: String): Placement? = placements[id]

    fun all(): Collection<Placement> = placements.values

    /** Activity còn sống; null khi đã destroy hoặc đang finish. */
    fun activity(): Activity? = activityRef?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    fun attachActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /** Chỉ gỡ nếu [activity] chính là Activity đang gắn. */
    fun detachActivity(activity: Activity) {
        if (activityRef?.get() === activity) activityRef = null
    }

    /** Placement [id] cho [caller]; chưa init (-1) hoặc không khai (-4) → adFailed ở [phase], null. */
    fun requirePlacement(id: String, caller: String, phase: String): Placement? {
        if (!isInitialized) {
            FGLog.e("$caller gọi trước initialize()")
            EventHub.adFailed(id, "", FGError.json(FGError.NOT_INITIALIZED, "$caller: chưa initialize", phase))
            return null
        }
        val placement = placements[id]
        if (placement == null) {
            FGLog.e("$caller: placement '$id' không khai trong config")
            EventHub.adFailed(id, "", FGError.json(FGError.UNKNOWN_PLACEMENT, "$caller: placement '$id' không khai trong config", phase))
        }
        return placement
    }

    fun load(id: String) {
        requirePlacement(id, "load('$id')", FGError.PHASE_LOAD)?.load()
    }

    fun loadAll() {
        if (!isInitialized) {
            FGLog.e("loadAll() gọi trước initialize()")
            EventHub.adFailed("", "", FGError.json(FGError.NOT_INITIALIZED, "loadAll(): chưa initialize", FGError.PHASE_LOAD))
            return
        }
        all().forEach { it.load() }
    }

    fun show(id: String, specJson: String) {
        requirePlacement(id, "show('$id')", FGError.PHASE_SHOW)?.show(specJson)
    }

    fun showInAdView(id: String, builder: ((NativeAd) -> NativeAdView)?) {
        requirePlacement(id, "showInAdView('$id')", FGError.PHASE_SHOW)?.showInAdView(builder)
    }

    fun moveAdView(id: String, builder: ((NativeAd) -> NativeAdView)?) {
        requirePlacement(id, "moveAdView('$id')", FGError.PHASE_SHOW)?.moveAdView(builder)
    }

    fun hide(id: String) {
        requirePlacement(id, "hide('$id')", FGError.PHASE_CONFIG)?.hide()
    }

    fun destroy(id: String) {
        requirePlacement(id, "destroy('$id')", FGError.PHASE_CONFIG)?.reset()
    }

    /** Reset mọi placement, gỡ hook vòng đời và quên mọi thứ — lib như trước initialize. */
    fun destroyAll() {
        all().forEach { it.reset() }
        PlacementLifecycle.unregister()
        placements = emptyMap()
        activityRef = null
        appContext = null
        gmaReady = false
        isInitialized = false
        FGLog.i("destroyAll(): lib về trạng thái trước initialize")
    }
}
