package com.garbefen.fgnative

/** Trạng thái placement; [wireName] là tên gửi qua `onPlacementState`. */
enum class AdState {
    IDLE,
    LOADING,
    READY,
    SHOWING,
    FAILED;

    val wireName: String get() = name.lowercase()
}
