package com.garbefen.fgnative

import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Timer đếm ngược chạy bằng [Handler] trên main looper, hỗ trợ pause/resume.
 *
 * [onTick] nhận `remainingMs`; [onFinish] fire khi ĐẾM ĐẾN 0 (không fire khi [cancel]).
 */
internal class CountdownCtl(
    private val placementId: String,
    private val label: String,
    private val totalMs: Long,
    private val onTick: (remainingMs: Long) -> Unit,
    private val onFinish: () -> Unit,
) {
    /**
     * Ticks and both callbacks always run on the main thread.
     */
    private val handler: Handler = Handler(Looper.getMainLooper())

    private var remainingMs: Long = totalMs
    /**
     * Uses elapsedRealtime, so wall-clock changes do not move the deadline.
     */
    private var deadlineMs: Long = 0L // thời điểm hết, theo elapsedRealtime()

    private var running = false
    var finished = false
        private set
    private var cancelled = false

    private val tick = object : Runnable {
        override fun run() {
            // Guards a tick that was already posted when pause or cancel happened.
            if (!running || finished || cancelled) return
            val left = deadlineMs - SystemClock.elapsedRealtime()
            if (left <= 0) {
                remainingMs = 0L
                running = false
                finished = true
                onTick(0L)
                FGLog.d("[$placementId] countdown '$label' xong")
                onFinish()
            } else {
                remainingMs = left
                onTick(left)
                // The next tick comes after at most TICK_MS, or sooner if less time is left. For
                // 450ms left, ticks come after 200, 200, then 50ms.
                handler.postDelayed(this, if (left >= TICK_MS) TICK_MS else left)
            }
        }
    }

    /** Bắt đầu đếm. Guard running/finished/cancelled để không chồng. */
    fun start() {
        if (cancelled || finished || running) {
            FGLog.d("[$placementId] countdown '$label'.start() bỏ qua (cancelled=$cancelled finished=$finished running=$running)")
            return
        }
        // A zero or negative total finishes synchronously, and onTick is never called.
        if (totalMs <= 0L) {
            finished = true
            FGLog.d("[$placementId] countdown '$label' totalMs=$totalMs → finish ngay")
            onFinish()
            return
        }
        remainingMs = totalMs
        arm()
    }

    fun pause() {
        if (!running || finished || cancelled) return
        running = false
        handler.removeCallbacks(tick)
        // Snapshots what is left. A deadline that has already passed clamps to 0, so resume
        // finishes at once.
        remainingMs = maxOf(0L, deadlineMs - SystemClock.elapsedRealtime())
        FGLog.d("[$placementId] countdown '$label' pause, còn ${remainingMs}ms")
    }

    fun resume() {
        if (cancelled || finished || running) return
        if (remainingMs <= 0L) {
            finished = true
            FGLog.d("[$placementId] countdown '$label' resume khi đã hết thời gian → finish")
            onFinish()
            return
        }
        FGLog.d("[$placementId] countdown '$label' resume, còn ${remainingMs}ms")
        arm()
    }

    fun cancel() {
        // Cancel is final. Later start and resume calls are no-ops, and onFinish never fires.
        if (cancelled) return
        cancelled = true
        running = false
        handler.removeCallbacks(tick)
        FGLog.d("[$placementId] countdown '$label' cancel")
    }

    /**
     * Fraction đã-trôi 0f..1f (0 = lúc mới start, 1 = hết).
     * Tính từ [totalMs] trừ phần còn lại (đang chạy → còn lại = deadline - now). Finished → 1f.
     */
    fun elapsedFraction(): Float {
        if (totalMs <= 0L || finished) return 1f
        val remaining = if (running) deadlineMs - SystemClock.elapsedRealtime() else remainingMs
        // With total 5000 and 1250 remaining, the result is 0.75. If the deadline has passed,
        // remaining goes negative and the result is clamped to 1.
        return (1f - remaining.toFloat() / totalMs).coerceIn(0f, 1f)
    }

    /** Đặt deadline dựa trên `remainingMs` rồi post tick đầu. */
    private fun arm() {
        running = true
        deadlineMs = SystemClock.elapsedRealtime() + remainingMs
        onTick(remainingMs)
        handler.postDelayed(tick, if (remainingMs >= TICK_MS) TICK_MS else remainingMs)
    }

    private companion object {
        const val TICK_MS = 200L
    }
}
