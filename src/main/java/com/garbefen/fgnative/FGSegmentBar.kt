package com.garbefen.fgnative

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Thanh tiến trình chia [count] ô: ô trước [index] = fill đặc, ô [index] = fill theo giá trị
 * [fraction] (0→1), ô sau = trống. Phải bind từ code ([bind]).
 */
class FGSegmentBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.fg_ad_progress_track) }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.fg_ad_progress_fill) }
    private val gap = resources.getDimension(R.dimen.fg_ad_progress_gap)
    private val rect = RectF()

    private var count = 1
    private var index = 0
    private var fraction: (() -> Float)? = null

    fun bind(count: Int, index: Int, fraction: () -> Float) {
        // Inputs are clamped, not rejected. For example, bind(0, 5, f) gives count 1 and index 0,
        // and bind(3, 7, f) fills two segments fully and the third by f.
        this.count = count.coerceAtLeast(1)
        this.index = index.coerceIn(0, this.count - 1)
        this.fraction = fraction
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Example: width 300, gap 6, count 3 gives (300 - 12) / 3 = 96 per segment, starting at 0,
        // 102 and 204. If the gaps use up all the width, nothing is drawn.
        val segmentWidth = (width - gap * (count - 1)) / count
        if (segmentWidth <= 0f) return
        val h = height.toFloat()
        // A radius of half the height gives each segment rounded pill ends.
        val radius = h / 2f
        // Chỉ ô đang chạy dùng fraction (kẹp 0..1); ô đã xong thì đầy sẵn.
        val current = fraction?.invoke()?.coerceIn(0f, 1f) ?: 0f
        for (i in 0 until count) {
            val left = i * (segmentWidth + gap)
            rect.set(left, 0f, left + segmentWidth, h)
            canvas.drawRoundRect(rect, radius, radius, track)
            val fillFraction = when {
                i < index -> 1f
                i == index -> current
                else -> 0f
            }
            if (fillFraction > 0f) {
                rect.set(left, 0f, left + fillFraction * segmentWidth, h)
                canvas.drawRoundRect(rect, radius, radius, fill)
            }
        }
        // Tự vẽ lại frame sau khi ô đang chạy chưa đầy.
        if (fraction != null && current < 1f) postInvalidateOnAnimation()
    }

    /** Gỡ [fraction] — dừng vòng vẽ lại. */
    fun unbind() {
        // Without this, a fraction stuck below 1 would keep asking for a redraw every frame.
        fraction = null
    }
}
