package com.garbefen.fgnative

/**
 * Hành vi nút Close khi user CHƯA được phép đóng.
 */
enum class CloseLocked {
    /** Ẩn nút close khi đang khoá. */
    HIDE,

    /** Giữ nút close hiển thị nhưng làm mờ khi đang khoá. */
    DIM,
}
