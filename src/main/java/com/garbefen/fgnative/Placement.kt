package com.garbefen.fgnative

import android.app.Activity
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import org.json.JSONObject

/**
 * Một native placement cố định từ config. Gắn với option {id, adUnitId?, layout...}.
 *
 * Thread-safety: load/show/hide/reset đều hop về Main qua [MainThread.run]. Guard
 * state + cache + task bằng monitor; phần gọi SDK và phát event chạy ngoài monitor.
 */
class Placement(
    val config: PlacementConfig,
    private val events: EventHub,
) {
    val id: String get() = config.id

    /** Ad sẵn sàng để show. */
    val cache = AdCache()

    /** Host cửa sổ nổi riêng. */
    private val host = AdWindowHost(
        placementId = id,
        onShown = { onHostShown() },
        onClosed = { reason, ref -> onHostClosed(reason, ref) },
        onNeedNext = { spec -> onHostNext(spec) },
    )

    /** Host nhúng view ngoài (showInAdView/moveAdView) — không cửa sổ. */
    private val externalHost = AdExternalHost(id, onShown = { onHostShown() })

    // ---- State (guard bằng monitor) ----

    var state: AdState = AdState.IDLE
        private set

    /**
     * The state change is claimed under the monitor and the event is emitted outside it, so
     * listeners never run while the lock is held.
     */
    fun transitionTo(next: AdState) {
        val claimed = claimState(next)
        if (claimed == null) {
            // Chuyển sang chính state đang giữ ⇒ không phát callback.
            FGLog.d("[$id] state giữ nguyên $next — không phát callback")
            return
        }
        emitState(claimed, next)
    }

    /** Đổi state an toàn dưới lock: trả state cũ nếu có đổi, null nếu giữ nguyên. */
    private fun claimState(next: AdState): AdState? = synchronized(this) {
        val prev = state
        if (next == prev) return null
        state = next
        prev
    }

    /** `state` JSON + log — gọi ngoài lock. */
    private fun emitState(prev: AdState, next: AdState) {
        FGLog.d("[$id] state $prev → $next")
        events.placementState(id, next.wireName)
    }

    fun isReady(): Boolean = synchronized(this) { state == AdState.READY && cache.has() }

    // ---- Load ----

    /** Request đang bay (loading) — cancel khi bị đè/reset. */
    private var inFlight: AdLoadTask? = null

    /** Task chủ nguồn ad đang cache — nhận click/impression của nguồn đó. */
    private var adOwner: AdLoadTask? = null

    /** load() đã gọi khi GMA chưa init xong → chờ AdRegistry flush. */
    private var waitingGma = false

    /** load(id): hop Main, chỉ phát state/loaded/failed (ad đang treo giữ nguyên). */
    fun load() = MainThread.run { loadOnMain() }

    private enum class LoadDecision { START, DEDUP, ALREADY_READY }

    /**
     * Quyết định dưới monitor: LOADING ⇒ bỏ trùng, READY ⇒ báo lại loaded,
     * còn lại ⇒ chuyển sang LOADING rồi bắn request.
     */
    private fun loadOnMain() {
        // Starts as IDLE but is only read on START, where it holds the state that LOADING
        // replaced.
        var prev = AdState.IDLE
        // Checking and setting LOADING in one lock means two load() calls can never both reach
        // START. The state is set directly here because transitionTo would emit while still
        // holding the lock.
        val decision = synchronized(this) {
            when (state) {
                AdState.LOADING -> LoadDecision.DEDUP
                AdState.READY -> LoadDecision.ALREADY_READY
                else -> {
                    prev = state
                    state = AdState.LOADING
                    LoadDecision.START
                }
            }
        }
        when (decision) {
            LoadDecision.DEDUP -> {
                FGLog.w("[$id] load() bị bỏ: đang LOADING — event của request đang bay sẽ tới")
                return
            }
            LoadDecision.ALREADY_READY -> {
                FGLog.w("[$id] load() bị bỏ: đã READY — muốn ad MỚI thì destroy(id) rồi load(id)")
                // READY sends no new request. It re-emits state and loaded with fromCache = true,
                // so a late caller still gets both callbacks.
                events.placementState(id, AdState.READY.wireName)
                events.adLoaded(id, config.adUnitId, fromCache = true)
                return
            }
            LoadDecision.START -> {
                // Emitted after the lock is released, using the previous state captured inside it.
                emitState(prev, AdState.LOADING)
                startRequest()
            }
        }
    }

    private fun startRequest() {
        val ctx = AdRegistry.appContext
        // Without a context the placement moves from LOADING to FAILED with code -1, and no task
        // is created.
        if (ctx == null) {
            FGLog.e("[$id] load(): appContext == null — chưa initialize hoặc đã destroyAll")
            transitionTo(AdState.FAILED)
            events.adFailed(
                id, config.adUnitId,
                FGError.json(FGError.NOT_INITIALIZED, "not initialized: appContext == null", FGError.PHASE_LOAD),
            )
            return
        }
        val task = AdLoadTask(
            context = ctx,
            placementId = id,
            adUnitId = config.adUnitId,
            onLoaded = ::onTaskLoaded,
            onFailed = ::onTaskFailed,
            onImpression = { _ -> onTaskImpression() },
            onClicked = { _ -> onTaskClicked() },
        )
        // Any older request is cancelled and replaced in the same lock, so only the newest task
        // can pass the identity checks in onTaskLoaded and onTaskFailed.
        val deferred = synchronized(this) {
            inFlight?.cancel()
            inFlight = task
            // The task is stored even when deferred, so onGmaReady can start the same instance
            // later.
            waitingGma = !AdRegistry.gmaReady
            waitingGma
        }
        if (deferred) {
            FGLog.i("[$id] MobileAds chưa init xong → giữ request, chờ AdRegistry flush")
        } else {
            task.start()
        }
    }

    /** AdRegistry flush khi MobileAds init xong: bắn request đang chờ. */
    fun onGmaReady() = MainThread.run { onGmaReadyOnMain() }

    private fun onGmaReadyOnMain() {
        // The early return exits both the lock and the function when nothing is waiting, so a
        // repeated flush starts nothing.
        val pending = synchronized(this) {
            if (!waitingGma) {
                return
            }
            waitingGma = false
            inFlight
        }
        FGLog.d("[$id] GMA ready → bắn request đang chờ")
        // This can be null if a reset cleared inFlight after the wait began.
        pending?.start()
    }

    // ---- Kết quả request ----

    private fun onTaskLoaded(task: AdLoadTask, ad: NativeAd) {
        val accepted = synchronized(this) {
            // The comparison uses identity, so a task that was cancelled or replaced cannot put an
            // ad into the cache. Its ad is destroyed below.
            if (inFlight !== task) {
                false  // đã bị reset/đè bởi load mới
            } else {
                inFlight = null
                if (cache.has()) {
                    // Ad mới nhất thắng: chỉ cancel owner của ad cũ trong cache.
                    adOwner?.cancel()
                }
                // From here this task is the one cancel() is called on when the cached ad is
                // dropped.
                adOwner = task
                cache.put(ad)
                true
            }
        }
        if (!accepted) {
            FGLog.w("[$id] ad về từ task đã bị thay → destroy, không phát event")
            ad.destroy()
            return
        }
        transitionTo(AdState.READY)
        events.adLoaded(id, config.adUnitId, fromCache = false)
    }

    private fun onTaskFailed(task: AdLoadTask, error: LoadAdError) {
        val stale = synchronized(this) {
            // A failure from a replaced task is dropped silently, so it cannot move a newer
            // LOADING request to FAILED.
            if (inFlight !== task) {
                true
            } else {
                inFlight = null
                false
            }
        }
        if (stale) {
            FGLog.w("[$id] fail về từ task đã bị thay — không phát event")
            return
        }
        FGLog.e("[$id] load fail: code=${error.code} domain=${error.domain} ${error.message}")
        transitionTo(AdState.FAILED)
        events.adFailed(
            id, config.adUnitId,
            FGError.json(error.code, error.message, FGError.PHASE_LOAD, error.domain, FGError.SOURCE_ADMOB),
        )
    }

    /** `adImpression` JSON bắn thô — không dedup ở lib. */
    private fun onTaskImpression() {
        FGLog.d("[$id] impression")
        events.adImpression(id)
    }

    private fun onTaskClicked() {
        FGLog.d("[$id] clicked")
        events.adClicked(id)
        // The event is sent from the calling thread, but the window host is only touched on Main.
        MainThread.run {
            host.onAdClicked()
        }
    }

    // ---- Hiển thị / ẩn ----

    /** show(id): hop Main; mọi lỗi báo adFailed(show). */
    fun show(specJson: String) = MainThread.run { showOnMain(specJson) }

    private fun showOnMain(specJson: String) {
        val spec = when (val r = DisplaySpec.parse(specJson)) {
            is SpecResult.Err -> {
                failShow(FGError.BAD_SPEC, r.message)
                return
            }
            is SpecResult.Ok -> r.spec
        }
        // An empty sequence skips this check. Otherwise the entry at sequenceIndex must name this
        // placement.
        if (spec.sequence.isNotEmpty() && spec.sequence[spec.sequenceIndex] != id) {
            failShow(
                FGError.BAD_SPEC,
                "sequence[${spec.sequenceIndex}] = '${spec.sequence[spec.sequenceIndex]}' " +
                    "nhưng show() gọi cho '$id'",
            )
            return
        }

        // Spec, layout and Activity are all checked before anything is detached or taken, so these
        // failures leave the shown ad and the cache untouched.
        val ref = when (val lookup = LayoutRegistry.resolve(spec.layout, AdRegistry.appContext)) {
            is LayoutLookup.Missing -> {
                failShow(FGError.LAYOUT_NOT_FOUND, lookup.message)
                return
            }
            is LayoutLookup.Found -> lookup.ref
        }

        val activity = AdRegistry.activity()
        if (activity == null) {
            failShow(FGError.NO_ACTIVITY, "không còn Activity sống để addView")
            return
        }

        // Kiểm cache trước khi đóng ad đang hiện: hết ad thì ad đang hiện giữ nguyên.
        if (!cache.has()) {
            failShow(FGError.NO_AD_READY, "chưa có ad READY — phải load(id) và chờ onAdLoaded/isReady() trước khi show(id)")
            return
        }

        // Đang hiện thì đóng ad cũ trước rồi thay.
        detachShown("show()")?.let { shown ->
            FGLog.w("[$id] show() khi đang SHOWING → đóng ad cũ trước rồi thay")
            finishClose(shown)
        }

        // Only reachable if the cache emptied between the check above and this take.
        val taken = takeForShow("show()") ?: run {
            failShow(
                FGError.NO_AD_READY,
                "chưa có ad READY — phải load(id) và chờ onAdLoaded/isReady() trước khi show(id)",
            )
            return
        }

        when (val res = host.show(activity, ref, spec, taken.ad, taken.owner)) {
            is ShowResult.Err -> failAfterTake(taken, res)
            ShowResult.Ok -> Unit
        }
    }

    /**
     * `showInAdView(id, builder)`. Cùng cache như show nhưng không layout,
     * không cửa sổ, không spec: builder tự dựng NativeAdView từ ad vừa lấy ra.
     */
    fun showInAdView(builder: ((NativeAd) -> NativeAdView)?) = MainThread.run { showInAdViewOnMain(builder) }

    private fun showInAdViewOnMain(builder: ((NativeAd) -> NativeAdView)?) {
        if (builder == null) {
            failShow(FGError.BAD_SPEC, "builder == null — cần hàm dựng NativeAdView", caller = "showInAdView()")
            return
        }
        // Kiểm cache trước khi đóng ad đang hiện: hết ad thì ad đang hiện giữ nguyên.
        if (!cache.has()) {
            failShow(
                FGError.NO_AD_READY,
                "chưa có ad READY trong cache — load(id) và chờ onAdLoaded/isReady() trước; ad đang hiện (nếu có) giữ nguyên",
                caller = "showInAdView()",
            )
            return
        }

        // Tự đóng/thay ad đang hiện — cùng lối như show().
        detachShown("showInAdView()")?.let { shown ->
            FGLog.w("[$id] showInAdView() khi đang hiện → đóng ad cũ trước rồi thay")
            finishClose(shown)
        }

        // Only reachable if the cache emptied between the check above and this take.
        val taken = takeForShow("showInAdView()") ?: run {
            failShow(FGError.NO_AD_READY, "cache mất ad giữa lúc kiểm và lúc lấy", caller = "showInAdView()")
            return
        }

        // builder là code của client: lỗi thì huỷ ad đã lấy qua failAfterTake.
        val adView = try {
            builder(taken.ad)
        } catch (t: Throwable) {
            FGLog.e("[$id] showInAdView(): builder ném exception", t)
            failAfterTake(taken, ShowResult.Err(FGError.LAYOUT_NOT_FOUND, "builder ném ${t.javaClass.simpleName}: ${t.message} — ad bị huỷ"))
            return
        }
        // The builder's Kotlin return type is non-null, but a builder written in Java can still
        // return null.
        if (adView == null) {
            FGLog.e("[$id] showInAdView(): builder trả null — ad bị huỷ")
            failAfterTake(taken, ShowResult.Err(FGError.LAYOUT_NOT_FOUND, "builder trả null — ad bị huỷ"))
            return
        }

        externalHost.show(taken, adView)
    }

    /**
     * `moveAdView(id, builder)`. Chuyển chính ad đang hiện ở view ngoài sang
     * NativeAdView mới. Builder null ⇒ fail -3; không có ad ở view ngoài ⇒ fail -7.
     */
    fun moveAdView(builder: ((NativeAd) -> NativeAdView)?) = MainThread.run { moveAdViewOnMain(builder) }

    private fun moveAdViewOnMain(builder: ((NativeAd) -> NativeAdView)?) {
        if (builder == null) {
            failShow(FGError.BAD_SPEC, "builder == null — cần hàm dựng NativeAdView", caller = "moveAdView()")
            return
        }
        val ad = externalHost.currentAd()
        if (ad == null) {
            // Không có ad đang hiện ở view ngoài ⇒ không có gì để chuyển.
            failShow(FGError.NO_AD_READY, "không có ad đang hiện ở view ngoài (showInAdView) — không có gì để chuyển", caller = "moveAdView()")
            return
        }

        // Only the builder's output changes here. On any failure the ad stays shown in the old
        // view and is not destroyed.
        val newAdView = try {
            builder(ad)
        } catch (t: Throwable) {
            // Không destroy: ad vẫn đang hiện ở view cũ.
            FGLog.e("[$id] moveAdView(): builder ném exception", t)
            failShow(FGError.LAYOUT_NOT_FOUND, "builder ném ${t.javaClass.simpleName}: ${t.message} — ad vẫn ở view cũ", caller = "moveAdView()")
            return
        }
        if (newAdView == null) {
            failShow(FGError.LAYOUT_NOT_FOUND, "builder trả null — ad vẫn ở view cũ", caller = "moveAdView()")
            return
        }

        // A false result means the ad left the external view while the builder ran. The new view
        // is then left unused.
        if (!externalHost.moved(ad, newAdView)) {
            FGLog.w("[$id] moveAdView(): ad đã rời view ngoài trong lúc builder chạy (builder gọi ngược lib?) — bỏ qua")
        }
    }

    /**
     * Tháo ad đang hiện khỏi cửa sổ lẫn view ngoài; trả ad đang hiện, null nếu
     * không có. Cả hai cùng hiện là bug lib: phá quả ở view ngoài.
     */
    private fun detachShown(caller: String): ShownRef? {
        val windowShown = host.detach()
        val externalShown = externalHost.detach()
        // When both hosts report an ad, the window ad is returned and the external one is
        // destroyed here.
        if (windowShown != null && externalShown != null) {
            FGLog.e("[$id] $caller: ad đang hiện ở CẢ cửa sổ lẫn view ngoài — bug lib; phá quả ở view ngoài")
            externalShown.ad.destroy()
            externalShown.owner?.cancel()
        }
        return windowShown ?: externalShown
    }

    /**
     * Lấy ad đang treo để show cùng owner của nó trong một lần khoá. Cache có ad
     * mà owner null ⇒ bug lib; vẫn show.
     */
    private fun takeForShow(caller: String): ShownRef? {
        // The ad and its owner are taken in one lock so they stay paired. Clearing adOwner moves
        // ownership into the ShownRef, and whoever ends the shown ad cancels it.
        val taken = synchronized(this) {
            val ad = cache.take() ?: return null
            val owner = adOwner
            adOwner = null
            ShownRef(ad = ad, owner = owner)
        }
        if (taken.owner == null) {
            FGLog.e("[$id] $caller: cache có ad nhưng adOwner == null — bug lib; vẫn show nhưng có thể mất impression")
        }
        return taken
    }

    /**
     * Fail show() sau khi đã lấy ad khỏi cache: huỷ ad (destroy + cancel owner),
     * không trả cache. state: cache còn ad thì READY, không thì IDLE.
     */
    private fun failAfterTake(ref: ShownRef, res: ShowResult.Err) {
        ref.ad.destroy()
        ref.owner?.cancel()
        // The state is derived from the cache, so a load that landed in the meantime leaves READY
        // instead of IDLE.
        transitionTo(if (cache.has()) AdState.READY else AdState.IDLE)
        events.adFailed(id, config.adUnitId, FGError.json(res.code, res.message, FGError.PHASE_SHOW))
    }

    private fun failShow(code: Int, message: String, caller: String = "show()") {
        FGLog.e("[$id] $caller fail: $message")
        events.adFailed(id, config.adUnitId, FGError.json(code, message, FGError.PHASE_SHOW))
    }

    /**
     * hide(id): đóng ad đang hiện. Ad giữ lại trong cache nếu cache trống — show()
     * lại được ngay, không cần load. Cache đã có ad mới ⇒ phá quả vừa ẩn, giữ quả mới.
     */
    fun hide() = MainThread.run {
        val closed = detachShown("hide()")
        if (closed == null) {
            FGLog.w("[$id] hide(): không đang show — bỏ qua")
        } else {
            keepAfterHide(closed)
        }
    }

    /** Giữ ad + owner trong cache cho show lại. */
    private fun keepAfterHide(ref: ShownRef) {
        val kept = synchronized(this) {
            // At most one ad is cached. The ad just hidden is kept only when no newer one arrived
            // while it was shown.
            if (cache.has()) {
                false  // cache đã có ad mới hơn
            } else {
                cache.put(ref.ad)
                adOwner = ref.owner
                true
            }
        }
        if (kept) {
            FGLog.d("[$id] hide(): giữ ad trong cache → show() lại được ngay, không cần load")
        } else {
            FGLog.d("[$id] hide(): cache đã có ad mới hơn → phá quả vừa ẩn, giữ quả mới")
            ref.ad.destroy()
            ref.owner?.cancel()
        }
        transitionTo(if (cache.has()) AdState.READY else AdState.IDLE)
        events.adClosed(id)  // dù giữ cache hay không, vẫn báo đã đóng
    }

    // ---- Callback từ host ----

    private fun onHostShown() {
        transitionTo(AdState.SHOWING)
        events.adShown(id)
    }

    private fun onHostClosed(reason: CloseReason, ref: ShownRef) {
        FGLog.i("[$id] ad tự đóng: $reason")
        finishClose(ref)
    }

    /** `nextId` trong spec: show ad kế với spec dựng từ raw JSON, sequenceIndex + 1. */
    private fun onHostNext(spec: DisplaySpec) {
        // A null nextId ends the chain, and an unknown nextId is reported by requirePlacement.
        val nextId = spec.nextId ?: return
        val placement = AdRegistry.requirePlacement(nextId, "show(sequence)", FGError.PHASE_SHOW) ?: return
        val nextSpec = try {
            // The raw spec is reused with only sequenceIndex advanced. For example, index 0 on
            // this placement becomes index 1 for nextId.
            JSONObject(spec.rawJson).put("sequenceIndex", spec.sequenceIndex + 1).toString()
        } catch (t: Throwable) {
            events.adFailed(nextId, "", FGError.json(FGError.INTERNAL, "không dựng được spec cho ad kế: ${t.message}", FGError.PHASE_SHOW))
            return
        }
        placement.show(nextSpec)
    }

    /** Đóng hoàn tất: destroy ad + cancel owner → chuyển state → adClosed. */
    private fun finishClose(ref: ShownRef) {
        ref.ad.destroy()
        ref.owner?.cancel()
        transitionTo(if (cache.has()) AdState.READY else AdState.IDLE)
        events.adClosed(id)
    }

    // ---- Thu/mở & lifecycle ----

    /** Thu/mở cửa sổ; false khi ad đang hiện ở view ngoài. */
    fun requestExpanded(open: Boolean): Boolean {
        // The window host is not asked while the ad sits in a client view.
        if (externalHost.isShowing()) {
            FGLog.w("[$id] setExpanded($open) nhưng ad đang hiện ở view ngoài (showInAdView) — thu/mở là việc của bên gọi, bỏ qua")
            return false
        }
        return host.requestExpanded(open)
    }

    fun onActivityPaused() = host.onActivityPaused()

    fun onActivityResumed(activity: Activity) = host.onActivityResumed(activity)

    // ---- Reset ----

    /**
     * reset trên Main: dọn ad đang hiện (cửa sổ lẫn view ngoài), request đang bay
     * và cache — đưa về IDLE.
     */
    fun reset() = MainThread.run {
        FGLog.d("[$id] reset()")
        val shown = detachShown("reset()")
        // Everything is cleared in one lock, so callbacks that arrive later find inFlight null and
        // are treated as stale. Cancel and destroy run after the lock is released.
        val (task, owner) = synchronized(this) {
            waitingGma = false
            val t = inFlight
            val o = adOwner
            inFlight = null
            adOwner = null
            cache.clear()
            t to o
        }
        task?.cancel()
        owner?.cancel()
        shown?.ad?.destroy()
        shown?.owner?.cancel()
        // No state event fires if the placement was already IDLE.
        transitionTo(AdState.IDLE)
        // adClosed chỉ khi reset gỡ một ad đang hiện.
        if (shown != null) {
            events.adClosed(id)
        }
    }
}
