package com.garbefen.fgnative

/** Lý do đóng reel lần này. */
enum class CloseReason {
    /** Tap × (close button). */
    USER_CLOSE,

    /** Bấm phím back. */
    USER_BACK,

    /** Tự đóng khi hết giờ. */
    AUTO_TIMER,

    /** Video play xong. */
    VIDEO_END,

    /** Tap vào reel. */
    USER_CLICK,

    /** Chuyển sang reel khác. */
    NEXT,
}
