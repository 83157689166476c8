package com.garbefen.fgnative

/**
 * Inset vùng an toàn (trái/trên/phải/dưới).
 */
internal data class SafeArea(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /** True nếu rect trống (không có cutout/bar nào). */
    val isZero: Boolean get() = left == 0 && top == 0 && right == 0 && bottom == 0

    /**
     * Compact form for logs, for example SafeArea(0, 24, 0, 48) prints "l=0 t=24 r=0 b=48".
     */
    override fun toString(): String = "l=$left t=$top r=$right b=$bottom"
}
