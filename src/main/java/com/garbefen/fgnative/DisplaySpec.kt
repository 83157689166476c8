package com.garbefen.fgnative

import org.json.JSONObject

/**
 * Quyết định cách trình bày, đọc từ `specJson`.
 *
 * Parse và TỪ CHỐI số/enum không hợp lệ, kể cả các tổ hợp khiến user không bao giờ bấm được nút
 * (ví dụ ad tự đóng trước khi nút X kịp hiện).
 */
data class DisplaySpec(
    val layout: String,
    val anchor: Anchor,
    /** Tọa độ gốc, CHỈ dùng khi [anchor] = COORDINATE. */
    val x: Float,
    val y: Float,
    val heightMode: HeightMode,
    /** Chỉ có nghĩa khi [heightMode] = FRACTION. */
    val heightValue: Float,
    val closeMode: CloseMode,
    /** Ms trước khi nút X xuất hiện. */
    val closeCountdownMs: Long,
    /** Ms trước khi tự đóng. 0 = không tự đóng. */
    val autoCloseMs: Long,
    val closeOnClick: Boolean,
    val closeLocked: CloseLocked,
    /** Danh sách placementId theo thứ tự hiển thị. */
    val sequence: List<String>,
    val sequenceIndex: Int,
    /** Ms trước khi tự chuyển sang ad kế tiếp. 0 = không tự chuyển. */
    val autoNextMs: Long,
    /** Phủ tối phía sau ad. Mặc định KHÔNG phủ. */
    val dim: Boolean,
    /** Cho phép thu nhỏ ad về nút nổi. Mặc định tắt. */
    val collapsible: Boolean,
    val expandOnActive: Boolean,
    /**
     * Ms trước khi nút thu gọn xuất hiện. Khi có [autoCloseMs] thì phải NHỎ HƠN [autoCloseMs],
     * nếu không ad tự đóng trước khi user kịp bấm thu gọn.
     */
    val collapseCountdownMs: Long,
    /** Hướng ad cần hiện. [ORIENTATION_AUTO] = không ép, dùng hướng hiện tại. */
    val orientation: String,
    /** Tạm dừng game khi ad hiện. */
    val pauseGame: Boolean,
    /** Spec gốc. */
    val rawJson: String
) {
    /** placementId kế tiếp trong [sequence], null nếu không còn. */
    val nextId: String? get() = sequence.getOrNull(sequenceIndex + 1)

    companion object {
        internal fun parse(specJson: String?): SpecResult {
            val o = try {
                // A null spec becomes "", which JSONObject rejects, so null input always ends in
                // Err. Input that is valid JSON but not an object, such as an array, also lands in
                // the catch.
                JSONObject(specJson.orEmpty())
            } catch (e: Throwable) {
                return SpecResult.Err("specJson không parse được thành JSON object: ${e.message}")
            }

            // Không có layout mặc định: mỗi show() phải truyền layout.
            val layout = o.optString("layout", "").trim()
            if (layout.isEmpty()) {
                return SpecResult.Err("thiếu 'layout' hoặc blank — không có layout default, mỗi show() phải truyền")
            }

            // A missing or blank value falls back to the default. Matching ignores case, but the
            // error message echoes the trimmed text as it was written.
            val anchorStr = o.optString("anchor", "bottom").trim().ifEmpty { "bottom" }
            val anchor: Anchor = when (anchorStr.lowercase()) {
                "top" -> Anchor.TOP
                "bottom" -> Anchor.BOTTOM
                "center" -> Anchor.CENTER
                "coordinate" -> Anchor.COORDINATE
                else -> return SpecResult.Err("'anchor' = '$anchorStr' không hợp lệ (top|bottom|center|coordinate)")
            }

            val heightStr = o.optString("heightMode", "wrap").trim().ifEmpty { "wrap" }
            val heightMode = when (heightStr.lowercase()) {
                "fraction" -> HeightMode.FRACTION
                "fill" -> HeightMode.FILL
                "wrap" -> HeightMode.WRAP
                else -> return SpecResult.Err("'heightMode' = '$heightStr' không hợp lệ (fraction|wrap|fill)")
            }
            // heightValue is always read but only checked for FRACTION. The range is (0, 1]: 0.5
            // and 1 pass, 0 fails.
            val heightValue = o.optDouble("heightValue", 0.0).toFloat()
            if (heightMode == HeightMode.FRACTION && (heightValue <= 0f || heightValue > 1f)) {
                return SpecResult.Err("heightMode=fraction cần 'heightValue' trong (0, 1], đang là $heightValue")
            }

            val closeStr = o.optString("closeMode", "manual").trim().ifEmpty { "manual" }
            val closeMode = when (closeStr.lowercase()) {
                "manual" -> CloseMode.MANUAL
                "auto" -> CloseMode.AUTO
                "immediate" -> CloseMode.IMMEDIATE
                "none" -> CloseMode.NONE
                else -> return SpecResult.Err(
                    "'closeMode' = '$closeStr' không hợp lệ (manual|auto|immediate|none)"
                )
            }
            // The negative checks run before the comparisons below, so those comparisons only ever
            // see values of 0 or more.
            val closeCountdownMs = o.optLong("closeCountdownMs", 0L)
            if (closeCountdownMs < 0L) return SpecResult.Err("'closeCountdownMs' không được âm, đang là $closeCountdownMs")
            val autoCloseMs = o.optLong("autoCloseMs", 0L)
            if (autoCloseMs < 0L) return SpecResult.Err("'autoCloseMs' không được âm, đang là $autoCloseMs")
            if (closeMode == CloseMode.AUTO && autoCloseMs <= 0L) {
                return SpecResult.Err("closeMode=auto cần 'autoCloseMs' > 0 — mode auto mà không có mốc tự đóng thì vô nghĩa")
            }
            // Ad tự đóng trước khi nút X kịp hiện thì user không bao giờ bấm được.
            if (closeMode != CloseMode.NONE && autoCloseMs > 0L && autoCloseMs < closeCountdownMs) {
                return SpecResult.Err(
                    "'autoCloseMs' ($autoCloseMs) < 'closeCountdownMs' ($closeCountdownMs) — ad tự đóng trước khi nút X " +
                        "kịp hiện, user không bao giờ bấm được"
                )
            }
            val collapseCountdownMs = o.optLong("collapseCountdownMs", 0L)
            if (collapseCountdownMs < 0L) {
                return SpecResult.Err("'collapseCountdownMs' không được âm, đang là $collapseCountdownMs")
            }
            // Cùng dạng lỗi với khối closeCountdownMs phía trên, áp cho nút thu gọn.
            if (autoCloseMs > 0L && collapseCountdownMs >= autoCloseMs) {
                return SpecResult.Err(
                    "'collapseCountdownMs' ($collapseCountdownMs) >= 'autoCloseMs' ($autoCloseMs) — ad tự đóng trước " +
                        "khi nút thu gọn kịp hiện, user không bao giờ bấm được"
                )
            }
            val x = o.optDouble("x", 0.0).toFloat()
            val y = o.optDouble("y", 0.0).toFloat()
            // x and y are fractions in [0, 1], with both ends allowed. Under other anchors they
            // are kept unchecked.
            if (anchor == Anchor.COORDINATE && (x < 0f || x > 1f || y < 0f || y > 1f)) {
                return SpecResult.Err("anchor=coordinate cần 'x'/'y' trong [0, 1], đang là x=$x y=$y")
            }

            // orientation is lowercased before it is validated and stored, so the stored value is
            // always one of the three constants.
            val orientation = o.optString("orientation", ORIENTATION_AUTO).trim().ifEmpty { ORIENTATION_AUTO }.lowercase()
            if (orientation != ORIENTATION_AUTO && orientation != ORIENTATION_PORTRAIT && orientation != ORIENTATION_LANDSCAPE) {
                return SpecResult.Err("'orientation' = '$orientation' không hợp lệ (auto|portrait|landscape)")
            }

            val closeLockedStr = o.optString("closeLocked", "hide").trim().ifEmpty { "hide" }
            val closeLocked = when (closeLockedStr.lowercase()) {
                "hide" -> CloseLocked.HIDE
                "dim" -> CloseLocked.DIM
                else -> return SpecResult.Err("'closeLocked' = '$closeLockedStr' không hợp lệ (hide|dim)")
            }

            // Mỗi phần tử là một placementId không rỗng, không trùng.
            val sequence = mutableListOf<String>()
            o.optJSONArray("sequence")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Non-string elements are turned into text, so the number 42 becomes the id
                    // "42". The id is trimmed before the empty and duplicate checks.
                    val id = arr.optString(i, "").trim()
                    if (id.isEmpty()) {
                        return SpecResult.Err("'sequence[$i]' rỗng — mỗi phần tử là một placementId")
                    }
                    // Duplicates are compared after trimming, so " a" and "a" count as the same
                    // id.
                    if (id in sequence) {
                        return SpecResult.Err("'sequence' có '$id' hai lần — một ad không hiện hai lượt trong một chuỗi")
                    }
                    sequence.add(id)
                }
            }
            val sequenceIndex = o.optInt("sequenceIndex", 0)
            // sequenceIndex is only checked when sequence has elements. When sequence is empty,
            // any value is accepted here and the constructor stores 0 instead.
            if (sequence.isNotEmpty() && (sequenceIndex < 0 || sequenceIndex >= sequence.size)) {
                return SpecResult.Err("'sequenceIndex' = $sequenceIndex nằm ngoài 'sequence' (${sequence.size} phần tử)")
            }

            // 0 = không tự chuyển sang ad kế tiếp.
            val autoNextMs = o.optLong("autoNextMs", 0L)
            if (autoNextMs < 0L) return SpecResult.Err("'autoNextMs' không được âm, đang là $autoNextMs")

            // sequenceIndex is forced to 0 for an empty sequence. rawJson keeps the input exactly
            // as given, untrimmed, with null stored as an empty string.
            return SpecResult.Ok(DisplaySpec(
                layout = layout,
                anchor = anchor,
                x = x,
                y = y,
                heightMode = heightMode,
                heightValue = heightValue,
                closeMode = closeMode,
                closeCountdownMs = closeCountdownMs,
                autoCloseMs = autoCloseMs,
                closeOnClick = o.optBoolean("closeOnClick", false),
                closeLocked = closeLocked,
                sequence = sequence,
                sequenceIndex = if (sequence.isEmpty()) 0 else sequenceIndex,
                autoNextMs = autoNextMs,
                dim = o.optBoolean("dim", false),
                collapsible = o.optBoolean("collapsible", false),
                expandOnActive = o.optBoolean("expandOnActive", false),
                collapseCountdownMs = collapseCountdownMs,
                orientation = orientation,
                pauseGame = o.optBoolean("pauseGame", false),
                rawJson = specJson.orEmpty()
            ))
        }

        // This one is public so callers can compare against [orientation]; the other two stay
        // private.
        const val ORIENTATION_AUTO = "auto"
        private const val ORIENTATION_PORTRAIT = "portrait"
        private const val ORIENTATION_LANDSCAPE = "landscape"
    }
}
