package com.garbefen.fgnative

/**
 * Kết quả show.
 *
 * [Ok] = show thành công. [Err] = show fail, [code]/[message] cho biết lý do.
 */
sealed class ShowResult {
    /** Show thành công. */
    object Ok : ShowResult()

    /**
     * Show không đạt. [code] là mã số, [message] là dòng người đọc được.
     */
    data class Err(val code: Int, val message: String) : ShowResult()
}
