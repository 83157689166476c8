/*
 * Gates lib logging on one process-wide level kept in a volatile field, so a setLevel call on one
 * thread is seen by logging calls on other threads. Lower numbers are more verbose. d, i and w
 * each compare the level against a threshold, while e never checks it. setLevel maps a name to a
 * number and leaves the level unchanged on unknown input.
 */
package com.garbefen.fgnative

import android.util.Log

/**
 * Log lớp lib. Cấp log đặt qua [setLevel] (debug/staging/release).
 *
 * `d` chỉ in ở debug; `i`/`w` in ở debug/staging; `e` luôn in. Emit bằng
 * `android.util.Log` với tag "FGNative" + prefix `[FG SDK] [Native Advance] `.
 */
internal object FGLog {
    private const val TAG = "FGNative"
    private const val PREFIX = "[FG SDK] [Native Advance] "

    // Cấp log lib: 0 debug / 1 staging / 2 release.
    private const val L_DEBUG = 0
    private const val L_STAGING = 1
    /**
     * At release (2), the check level <= L_STAGING fails, so i and w print nothing and only e
     * prints.
     */
    private const val L_RELEASE = 2

    // Mặc định release; đổi qua setLevel.
    @Volatile
    private var level: Int = L_RELEASE

    /** Áp cấp log. Giá trị lạ → giữ level cũ, không downgrade ngầm. */
    fun setLevel(raw: String) {
        // Input is trimmed and lowercased first, so " Debug " matches debug.
        val newLevel = when (raw.trim().lowercase()) {
            "debug" -> L_DEBUG
            "staging" -> L_STAGING
            "release" -> L_RELEASE
            else -> {
                // Log.w trực tiếp, không qua gate
                Log.w(TAG, "${PREFIX}setLevel('$raw') không hợp lệ (debug|staging|release) — giữ level ${levelName()}")
                // Returns before assigning. The warning goes straight to Log.w so it shows even at
                // release.
                return
            }
        }
        level = newLevel
        // This runs after the assignment, so the message appears only when the new level is debug
        // or staging.
        i("log level = ${levelName()}")
    }

    /** Gate — chỉ in khi level == debug. */
    fun d(msg: String) { if (level <= L_DEBUG) Log.d(TAG, PREFIX + msg) }
    /** Gate — debug/staging. */
    fun i(msg: String) { if (level <= L_STAGING) Log.i(TAG, PREFIX + msg) }
    /** Gate — debug/staging. */
    fun w(msg: String) { if (level <= L_STAGING) Log.w(TAG, PREFIX + msg) }
    /** KHÔNG gate — luôn emit. In nguyên stacktrace khi truyền [t]. */
    fun e(msg: String, t: Throwable? = null) {
        if (t != null) Log.e(TAG, PREFIX + msg, t) else Log.e(TAG, PREFIX + msg)
    }

    /** Tên cấp log hiệu lực hiện tại (debug/staging/release). */
    fun levelName(): String = when (level) {
        L_DEBUG -> "debug"
        L_STAGING -> "staging"
        else -> "release"
    }
}
