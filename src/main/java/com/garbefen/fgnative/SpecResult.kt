package com.garbefen.fgnative

/**
 * Kết quả parse config. Thay vì "throw rồi ai đó nhớ bắt", ép caller xử lý cả 2 nhánh qua when.
 */
internal sealed class SpecResult {
    /**
     * Sealed, so a when over Ok and Err is exhaustive without an else branch.
     */
    data class Ok(val spec: DisplaySpec) : SpecResult()
    data class Err(val message: String) : SpecResult()
}
