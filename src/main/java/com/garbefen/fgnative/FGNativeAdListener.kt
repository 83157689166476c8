package com.garbefen.fgnative

/**
 * Nhận sự kiện lib-side của native ad.
 *
 * `placementId` là khoá định danh placement đã khai trong config lúc init.
 */
interface FGNativeAdListener {
    /** Ad load xong. `fromCache = true` khi ad lấy từ cache. */
    fun onAdLoaded(placementId: String, adUnitId: String, fromCache: Boolean)
    /** Không load được. `errorJson` có dạng `{code,message,domain,phase,source}` (xem FGError). */
    fun onAdFailed(placementId: String, adUnitId: String, errorJson: String)
    /** Ad được hiển thị. */
    fun onAdShown(placementId: String)
    /** Impression của ad. */
    fun onAdImpression(placementId: String)
    /** Click vào ad. */
    fun onAdClicked(placementId: String)
    /** Ad đóng / kết thúc lượt hiển thị. */
    fun onAdClosed(placementId: String)
    /** Doanh thu impression của ad, dạng JSON. */
    fun onAdRevenue(placementId: String, revenueJson: String)
    /** Placement đổi trạng thái. */
    fun onPlacementState(placementId: String, state: String)
    /** Ad đổi trạng thái mở rộng (`expanded`), kèm nguồn thay đổi. */
    fun onAdExpandedChanged(placementId: String, expanded: Boolean, source: String)
}
