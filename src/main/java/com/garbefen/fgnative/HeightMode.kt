package com.garbefen.fgnative

/**
 * Chế độ chiều cao của placement.
 */
enum class HeightMode {
    FRACTION,
    /** Wrap content. */
    WRAP,
    /** Lấp đầy parent. */
    FILL,
}
