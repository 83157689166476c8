package com.garbefen.fgnative

import android.view.View
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.gms.ads.nativead.AdChoicesView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Bind các asset của NativeAd (GMA) vào NativeAdView theo id convention.
 *
 * Convention id. View có id nhưng KHÔNG đúng kiểu → bỏ qua + warn:
 *   fg_ad_headline  (TextView, required) · fg_ad_cta (TextView) · fg_ad_body (TextView)
 *   fg_ad_icon (ImageView) · fg_ad_advertiser/store/price (TextView)
 *   fg_ad_media (MediaView) · fg_ad_stars (RatingBar) · fg_ad_choices (AdChoicesView)
 */
internal object AdViewBinder {

    /**
     * Gán `fg_ad_choices` làm AdChoicesView nếu layout có khai và đúng kiểu.
     * Thiếu hoặc sai kiểu → chỉ cảnh báo, GMA tự đặt AdChoices ở TOP_RIGHT.
     */
    private fun bindAdChoices(root: NativeAdView) {
        // A missing id only warns: GMA places AdChoices itself, so the binding
        // still works.
        val view = root.findViewById<View>(R.id.fg_ad_choices) ?: run {
            FGLog.w("layout không khai fg_ad_choices — GMA tự chèn AdChoices ở TOP_RIGHT, có thể bị close/countdown đè")
            return
        }
        val choices = view as? AdChoicesView
        if (choices == null) {
            FGLog.w("fg_ad_choices phải là AdChoicesView, layout khai ${view.javaClass.simpleName} — GMA rơi về auto-placement TOP_RIGHT")
            return
        }
        root.adChoicesView = choices
    }

    /** Gán ảnh icon (có ảnh mới gán, không thì ẩn view) + ref. View sai kiểu → bỏ qua + warn. */
    private fun bindIcon(root: NativeAdView, ad: NativeAd) {
        val view = root.findViewById<View>(R.id.fg_ad_icon) ?: return
        val imageView = view as? ImageView ?: run {
            FGLog.w("fg_ad_icon phải là ImageView, layout khai ${view.javaClass.simpleName} — bỏ qua asset")
            return
        }
        // With no icon drawable the view is hidden and never registered as iconView, so
        // NativeAdView only gets views that show real assets.
        val drawable = ad.icon?.drawable
        if (drawable == null) {
            imageView.visibility = View.GONE
            return
        }
        imageView.visibility = View.VISIBLE
        imageView.setImageDrawable(drawable)
        root.iconView = imageView
    }

    /**
     * Gán MediaView. Có mediaContent → set vào MediaView + ref. KHÔNG có → đặt INVISIBLE
     * (giữ nguyên chỗ trong layout) và KHÔNG ref. View không phải MediaView → warn.
     */
    private fun bindMedia(root: NativeAdView, ad: NativeAd) {
        val view = root.findViewById<View>(R.id.fg_ad_media) ?: return
        val mediaView = view as? MediaView ?: run {
            FGLog.w("fg_ad_media phải là MediaView, layout khai ${view.javaClass.simpleName} — bỏ qua asset")
            return
        }
        val content = ad.mediaContent
        if (content == null) {
            FGLog.w("ad không có mediaContent → fg_ad_media để INVISIBLE, giữ nguyên hình học layout")
            // INVISIBLE rather than GONE, so siblings laid out against the media slot keep their
            // positions.
            mediaView.visibility = View.INVISIBLE
            return
        }
        mediaView.visibility = View.VISIBLE
        mediaView.mediaContent = content
        root.mediaView = mediaView
    }

    /** Gán sao đánh giá (RatingBar). Không có rating → ẩn (GONE, không chiếm chỗ). View sai kiểu → warn. */
    private fun bindStars(root: NativeAdView, ad: NativeAd) {
        val view = root.findViewById<View>(R.id.fg_ad_stars) ?: return
        val ratingBar = view as? RatingBar ?: run {
            FGLog.w("fg_ad_stars phải là RatingBar, layout khai ${view.javaClass.simpleName} — bỏ qua asset")
            return
        }
        val rating = ad.starRating
        // A rating of zero or less counts as missing, so an empty zero-star bar is never shown.
        if (rating == null || rating <= 0.0) {
            ratingBar.visibility = View.GONE
            return
        }
        ratingBar.visibility = View.VISIBLE
        ratingBar.rating = rating.toFloat()
        root.starRatingView = ratingBar
    }

    /**
     * Bind 1 TextView asset. [id] = resource id convention; [value] = text asset (null/blank
     * → ẩn, trả null). View KHÔNG phải TextView → warn kèm kiểu view khai, trả null.
     * Trả TextView nếu bind thành công.
     */
    private fun bindText(root: NativeAdView, id: Int, name: String, value: String?): TextView? {
        val view = root.findViewById<View>(id) ?: return null
        val tv = view as? TextView ?: run {
            FGLog.w("$name phải là TextView, layout khai ${view.javaClass.simpleName} — bỏ qua asset")
            return null
        }
        // Whitespace-only text counts as missing, the same as null.
        if (value.isNullOrBlank()) {
            tv.visibility = View.GONE
            return null
        }
        tv.visibility = View.VISIBLE
        tv.text = value
        return tv
    }

    /**
     * Gán ad vào NativeAdView.
     * Trả null nếu OK; trả message lỗi nếu thiếu headline hoặc headline sai kiểu.
     */
    fun bind(ad: NativeAd, root: NativeAdView): String? {
        // headline — required (là TextView bắt buộc)
        val headlineView = root.findViewById<View>(R.id.fg_ad_headline) ?: return "layout thiếu fg_ad_headline"
        // Only headline problems fail the bind. Every optional asset problem only warns, and
        // binding continues.
        val headline = headlineView as? TextView
            ?: return "fg_ad_headline phải là TextView, layout khai ${headlineView.javaClass.simpleName}"
        // A null headline still binds as empty text and stays registered. Optional text assets are
        // hidden instead.
        headline.text = ad.headline ?: ""
        root.headlineView = headline

        // CTA (optional view)
        bindText(root, R.id.fg_ad_cta, "fg_ad_cta", ad.callToAction)?.let { root.callToActionView = it }

        // body / advertiser / store / price (optional views)
        bindText(root, R.id.fg_ad_body, "fg_ad_body", ad.body)?.let { root.bodyView = it }
        // Each asset view is registered only when bindText returns it. Hidden or wrong-typed views
        // are never handed to NativeAdView.
        bindText(root, R.id.fg_ad_advertiser, "fg_ad_advertiser", ad.advertiser)?.let { root.advertiserView = it }
        bindText(root, R.id.fg_ad_store, "fg_ad_store", ad.store)?.let { root.storeView = it }
        bindText(root, R.id.fg_ad_price, "fg_ad_price", ad.price)?.let { root.priceView = it }

        // icon / media / rating (optional ImageView / MediaView / RatingBar)
        bindIcon(root, ad)
        bindMedia(root, ad)
        bindStars(root, ad)

        // AdChoices (optional, cảnh báo riêng nếu thiếu/sai kiểu)
        bindAdChoices(root)

        // gán nativeAd sau khi đã gán các asset view
        root.nativeAd = ad
        // Null means success, even if some optional assets were skipped with warnings.
        return null
    }
}
