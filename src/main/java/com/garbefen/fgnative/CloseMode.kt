package com.garbefen.fgnative

/**
 * Chế độ hiển thị nút "close" (×) cho custom view.
 */
enum class CloseMode {
    /**
     * These are plain constants. The behaviour for each is decided where the mode is read.
     */
    MANUAL,
    AUTO,
    IMMEDIATE,
    NONE,
}
