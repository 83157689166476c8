/*
 * Holds the lib's negative error codes and the phase and source labels. json builds the flat error
 * string that onAdFailed receives.
 */
package com.garbefen.fgnative

import org.json.JSONObject

/**
 * Mã lỗi và payload JSON lỗi `{code,message,domain,phase,source}`.
 */
object FGError {
    const val DOMAIN = "com.garbefen.fgnative"

    /**
     * The codes are distinct negatives from -1 to -8.
     */
    const val CONFIG_INVALID = -5
    const val NOT_INITIALIZED = -1
    const val LAYOUT_NOT_FOUND = -2
    const val BAD_SPEC = -3
    const val UNKNOWN_PLACEMENT = -4
    const val NO_ACTIVITY = -6
    const val NO_AD_READY = -7
    /** Lỗi nội bộ SDK. */
    const val INTERNAL = -8

    /**
     * Tạo chuỗi JSON lỗi gồm `code`, `message`, `domain`, `phase`, `source`.
     */
    fun json(
        code: Int,
        message: String,
        phase: String,
        domain: String = DOMAIN,
        source: String = SOURCE_LIB,
    ): String = JSONObject()
        .put("code", code)
        .put("message", message)
        .put("domain", domain)
        .put("phase", phase)
        .put("source", source)
        .toString()

    /**
     * These are values for json's source field; SOURCE_LIB is its default.
     */
    const val SOURCE_ADMOB = "admob"
    const val SOURCE_LIB = "lib"

    const val PHASE_CONFIG = "config"
    const val PHASE_LOAD = "load"
    const val PHASE_SHOW = "show"
}
