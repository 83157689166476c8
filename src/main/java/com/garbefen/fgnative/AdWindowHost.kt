package com.garbefen.fgnative

import android.app.Activity
import android.content.pm.ActivityInfo
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Cửa sổ nổi của 1 placement: inflate layout, bind ad, bọc bằng các nút của host (`fg_window`:
 * close, đếm ngược, thu gọn, nút nổi, thanh sequence) rồi gắn vào WindowManager của Activity.
 * Mọi trường của [DisplaySpec] được áp ở đây.
 *
 * Chỉ gọi trên main thread.
 */
internal class AdWindowHost(
    private val placementId: String,
    private val onShown: () -> Unit,
    private val onClosed: (CloseReason, ShownRef) -> Unit,
    private val onNeedNext: (DisplaySpec) -> Unit,
) {
    /** Một lượt hiện: [detach] gỡ hết một lần. */
    private class Shown(
        val ref: ShownRef,
        val spec: DisplaySpec,
        val activity: Activity,
        val frame: View,
        val savedOrientation: Int,
    ) {
        val timers = mutableListOf<CountdownCtl>()
        var closeUsable = false
        var expanded = true
    }

    private var shown: Shown? = null

    /** Inflate + bind + addView; lỗi layout/bind → -2, lỗi gắn cửa sổ → -8. */
    fun show(activity: Activity, ref: LayoutRef, spec: DisplaySpec, ad: NativeAd, owner: AdLoadTask?): ShowResult {
        val adView = when (val r = LayoutRegistry.inflate(activity, ref)) {
            is InflateResult.Err -> return ShowResult.Err(FGError.LAYOUT_NOT_FOUND, r.message)
            is InflateResult.Ok -> r.root
        }
        AdViewBinder.bind(ad, adView)?.let { return ShowResult.Err(FGError.LAYOUT_NOT_FOUND, it) }

        val frame = LayoutInflater.from(activity).inflate(R.layout.fg_window, null, false)
        frame.requireViewById<ViewGroup>(R.id.fg_window_content).addView(adView)
        val safe = safeArea(activity)
        FGLog.d("[$placementId] safe area: ${if (safe.isZero) "không có inset" else safe}")
        frame.setPadding(safe.left, safe.top, safe.right, safe.bottom)
        try {
            activity.windowManager.addView(frame, layoutParams(activity, spec, expanded = true))
        } catch (t: Throwable) {
            FGLog.e("[$placementId] addView cửa sổ ad fail", t)
            return ShowResult.Err(FGError.INTERNAL, "không gắn được cửa sổ ad: ${t.javaClass.simpleName} ${t.message}")
        }

        val s = Shown(ShownRef(ad, owner), spec, activity, frame, activity.requestedOrientation)
        shown = s
        if (spec.orientation != DisplaySpec.ORIENTATION_AUTO) {
            activity.requestedOrientation = if (spec.orientation == "landscape") {
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        if (spec.pauseGame) {
            // The focused window takes the back key; the game's window loses focus meanwhile.
            frame.isFocusableInTouchMode = true
            frame.setOnKeyListener { _, keyCode, event ->
                if (keyCode != KeyEvent.KEYCODE_BACK) return@setOnKeyListener false
                if (event.action == KeyEvent.ACTION_UP && s.closeUsable) close(CloseReason.USER_BACK)
                true
            }
            frame.requestFocus()
        }
        setUpClose(s)
        setUpSequence(s)
        setUpCollapse(s)
        onShown()
        s.timers.forEach { it.start() }
        return ShowResult.Ok
    }

    /** Nút close + đếm ngược khoá nút, và mốc tự đóng. */
    private fun setUpClose(s: Shown) {
        val spec = s.spec
        val close = s.frame.requireViewById<View>(R.id.fg_window_close)
        val countdown = s.frame.requireViewById<TextView>(R.id.fg_window_countdown)
        close.setOnClickListener { close(CloseReason.USER_CLOSE) }
        if (spec.closeMode == CloseMode.NONE) {
            close.visibility = View.GONE
            countdown.visibility = View.GONE
        } else {
            // Locked: HIDE takes the button away, DIM leaves it dimmed and not clickable.
            if (spec.closeLocked == CloseLocked.HIDE) close.visibility = View.GONE
            close.isEnabled = false
            close.alpha = LOCKED_ALPHA
            val lockMs = if (spec.closeMode == CloseMode.IMMEDIATE) 0L else spec.closeCountdownMs
            s.timers += CountdownCtl(
                placementId, "close", lockMs,
                onTick = { ms -> countdown.text = ((ms + 999) / 1000).toString() },
                onFinish = {
                    countdown.visibility = View.GONE
                    close.visibility = View.VISIBLE
                    close.isEnabled = true
                    close.alpha = 1f
                    s.closeUsable = true
                },
            )
        }
        if (spec.autoCloseMs > 0L) {
            s.timers += CountdownCtl(placementId, "auto close", spec.autoCloseMs, {}, { close(CloseReason.AUTO_TIMER) })
        }
    }

    /** Thanh sequence, tự chuyển ad kế và video hết trong sequence. */
    private fun setUpSequence(s: Shown) {
        val spec = s.spec
        val next = if (spec.autoNextMs > 0L) {
            CountdownCtl(placementId, "auto next", spec.autoNextMs, {}, { closeForNext(CloseReason.NEXT) })
                .also { s.timers += it }
        } else {
            null
        }
        if (spec.sequence.isEmpty()) return
        val bar = s.frame.requireViewById<FGSegmentBar>(R.id.fg_window_progress)
        bar.visibility = View.VISIBLE
        bar.bind(spec.sequence.size, spec.sequenceIndex) { next?.elapsedFraction() ?: 0f }
        s.ref.ad.mediaContent?.videoController?.videoLifecycleCallbacks =
            object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    // A callback left over from an earlier showing must not close this one.
                    if (shown === s) closeForNext(CloseReason.VIDEO_END)
                }
            }
    }

    /** Nút thu gọn (hiện sau collapseCountdownMs) và nút nổi để mở lại. */
    private fun setUpCollapse(s: Shown) {
        if (!s.spec.collapsible) return
        val collapse = s.frame.requireViewById<View>(R.id.fg_window_collapse)
        collapse.setOnClickListener { setExpanded(s, false, "user") }
        s.frame.requireViewById<View>(R.id.fg_window_bubble).setOnClickListener { setExpanded(s, true, "user") }
        s.timers += CountdownCtl(
            placementId, "collapse", s.spec.collapseCountdownMs, {}, { collapse.visibility = View.VISIBLE },
        )
    }

    /** Thu về nút nổi / mở lại; chỉ đổi thật mới báo adExpandedChanged. */
    private fun setExpanded(s: Shown, open: Boolean, source: String) {
        if (s.expanded == open) return
        s.expanded = open
        s.frame.requireViewById<View>(R.id.fg_window_panel).visibility = if (open) View.VISIBLE else View.GONE
        s.frame.requireViewById<View>(R.id.fg_window_bubble).visibility = if (open) View.GONE else View.VISIBLE
        s.activity.windowManager.updateViewLayout(s.frame, layoutParams(s.activity, s.spec, open))
        FGLog.d("[$placementId] expanded=$open ($source)")
        EventHub.adExpandedChanged(placementId, open, source)
    }

    /** setExpanded từ API; false khi không có ad collapsible đang hiện. */
    fun requestExpanded(open: Boolean): Boolean {
        val s = shown
        if (s == null || !s.spec.collapsible) {
            FGLog.w("[$placementId] setExpanded($open) nhưng không có ad collapsible đang hiện — bỏ qua")
            return false
        }
        setExpanded(s, open, "api")
        return true
    }

    /** closeOnClick: click vào ad thì đóng. */
    fun onAdClicked() {
        if (shown?.spec?.closeOnClick == true) close(CloseReason.USER_CLICK)
    }

    fun onActivityPaused() {
        shown?.timers?.forEach { it.pause() }
    }

    fun onActivityResumed(activity: Activity) {
        val s = shown ?: return
        FGLog.d("[$placementId] ${activity.javaClass.simpleName} resume → chạy tiếp countdown")
        s.timers.forEach { it.resume() }
        if (s.spec.expandOnActive && !s.expanded) setExpanded(s, true, "resume")
    }

    /** Gỡ cửa sổ, huỷ countdown, trả hướng màn hình; trả ad đang hiện, null nếu không có. */
    fun detach(): ShownRef? {
        val s = shown ?: return null
        shown = null
        s.timers.forEach { it.cancel() }
        s.frame.requireViewById<FGSegmentBar>(R.id.fg_window_progress).unbind()
        // A destroyed Activity has already taken its windows down.
        if (s.frame.parent != null) s.activity.windowManager.removeViewImmediate(s.frame)
        if (s.spec.orientation != DisplaySpec.ORIENTATION_AUTO) s.activity.requestedOrientation = s.savedOrientation
        return s.ref
    }

    private fun close(reason: CloseReason) {
        val ref = detach() ?: return
        onClosed(reason, ref)
    }

    private fun closeForNext(reason: CloseReason) {
        val spec = shown?.spec ?: return
        close(reason)
        onNeedNext(spec)
    }

    /** Vị trí + kích thước cửa sổ theo spec; thu gọn thì chỉ bọc nút nổi, không phủ tối. */
    private fun layoutParams(activity: Activity, spec: DisplaySpec, expanded: Boolean): WindowManager.LayoutParams {
        val screen = activity.resources.displayMetrics
        val lp = WindowManager.LayoutParams()
        lp.format = PixelFormat.TRANSLUCENT
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT
        lp.height = when {
            !expanded || spec.heightMode == HeightMode.WRAP -> WindowManager.LayoutParams.WRAP_CONTENT
            spec.heightMode == HeightMode.FILL -> WindowManager.LayoutParams.MATCH_PARENT
            else -> (spec.heightValue * screen.heightPixels).toInt()
        }
        lp.gravity = when (spec.anchor) {
            Anchor.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
            Anchor.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            Anchor.CENTER -> Gravity.CENTER
            Anchor.COORDINATE -> Gravity.TOP or Gravity.LEFT
        }
        if (spec.anchor == Anchor.COORDINATE) {
            lp.x = (spec.x * screen.widthPixels).toInt()
            lp.y = (spec.y * screen.heightPixels).toInt()
        }
        if (!spec.pauseGame) {
            // No focus: the game keeps its window focus, and touches outside reach it.
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
        }
        if (spec.dim && expanded) {
            lp.flags = lp.flags or WindowManager.LayoutParams.FLAG_DIM_BEHIND
            lp.dimAmount = DIM_AMOUNT
        }
        return lp
    }

    /** Inset system bar + cutout của cửa sổ Activity. */
    private fun safeArea(activity: Activity): SafeArea {
        val insets = activity.window.decorView.rootWindowInsets
            ?.getInsets(WindowInsets.Type.systemBars() or WindowInsets.Type.displayCutout())
            ?: return SafeArea(0, 0, 0, 0)
        return SafeArea(insets.left, insets.top, insets.right, insets.bottom)
    }

    private companion object {
        const val LOCKED_ALPHA = 0.4f
        const val DIM_AMOUNT = 0.6f
    }
}
