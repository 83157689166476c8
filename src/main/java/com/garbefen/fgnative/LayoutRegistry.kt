package com.garbefen.fgnative

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAdView

/**
 * Resolve tên layout thành [LayoutRef] (res-id, fromApp) + inflate + check contract.
 *
 * 2 nguồn:
 *  - Layout CỦA LIB (kho có sẵn, không prefix): tra hardcode map.
 *  - Layout CỦA APP (prefix [APP_PREFIX]="fgx_"): tra động bằng `Resources.getIdentifier`
 *    trong res của app. App đặt string tên layout vào config → lib load đúng file.
 *
 * Tên:
 *   - "fg_fs_universal_01"         → fg_fs    (alias tên cũ)
 *   - "fg_mrec_02"                 → fg_mrec  (alias tên cũ)
 *   - "fg_fs" / "fg_fs_2" / "fg_fs_double" / "fg_mrec" / "fg_bn" / "fg_bn_expandable" → tên đúng
 *   - "fgx_*"                      → layout của app
 *
 * Lib KHÔNG bao giờ silent-fallback về layout mặc định khi name sai — luôn trả
 * [LayoutLookup.Missing] với message rõ ràng để app biết lỗi.
 */
internal object LayoutRegistry {

    /** Prefix app PHẢI dùng khi đặt tên layout cho native ad (vd `fgx_home_native`). */
    const val APP_PREFIX = "fgx_"

    /**
     * Kho layout CỦA LIB.
     */
    private val map: Map<String, Int> = mapOf(
        "fg_fs"             to R.layout.fg_fs,
        "fg_fs_2"           to R.layout.fg_fs_2,
        "fg_fs_double"      to R.layout.fg_fs_double,
        "fg_mrec"           to R.layout.fg_mrec,
        "fg_bn"             to R.layout.fg_bn,
        "fg_bn_expandable"  to R.layout.fg_bn_expandable
    )

    /**
     * Tên cũ → tên đúng (chỉ cho key CỦA LIB). Layout app có prefix `fgx_` lookup trực tiếp,
     * không alias. Resolve qua alias thì log WARN.
     */
    private val aliases: Map<String, String> = mapOf(
        "fg_fs_universal_01" to "fg_fs",
        "fg_mrec_02"         to "fg_mrec"
    )

    /** Tra tên layout. KHÔNG BAO GIỜ silent-fallback. */
    fun resolve(name: String, context: Context?): LayoutLookup {
        // Trim first so a config value with stray spaces still matches. Aliases map only to lib
        // keys, so an old name never turns into an app name.
        val key = name.trim()
        // Unknown names pass through unchanged: "fg_mrec_02" becomes "fg_mrec", while "fgx_home"
        // stays as is.
        val resolved = aliases[key] ?: key
        if (resolved != key) {
            FGLog.w("layout '$key' là tên cũ — đổi sang '$resolved' trong config")
        }

        // App layout (prefix) → tra động trong res của app qua getIdentifier.
        if (resolved.startsWith(APP_PREFIX)) {
            // The prefix check runs after alias resolution and before the lib map, so an "fgx_"
            // name is never looked up in the lib map.
            return resolveApp(resolved, context)
        }

        // Layout CỦA LIB → hardcode map.
        val res = map[resolved]
        // No default layout here. An unknown lib name always yields Missing, with the list of
        // valid lib names in the message.
        if (res == null) {
            val msg = "layout '$resolved' không có trong LayoutRegistry " +
                    "(${map.size} layout của lib: ${map.keys}; layout của app phải bắt đầu bằng '$APP_PREFIX') " +
                    "— không fallback im lặng"
            FGLog.e(msg)
            return LayoutLookup.Missing(msg)
        }
        return LayoutLookup.Found(LayoutRef(resolved, res, fromApp = false))
    }

    /**
     * Tra layout CỦA APP theo tên `fgx_*` bằng `Resources.getIdentifier(name, "layout", pkg)`.
     *
     * Trạng thái tra:
     *   - lib chưa init (context == null) → chưa có context để tra res của app → Missing.
     *   - getIdentifier ném exception → coi như 0.
     *   - getIdentifier trả 0 → không có layout tên đó trong res/layout của app → Missing.
     *   - Có id → Found(fromApp).
     *
     * Mọi nhánh Missing đều `FGLog.e`.
     */
    private fun resolveApp(key: String, context: Context?): LayoutLookup {
        if (context == null) {
            val msg = "layout của app '$key': lib chưa initialize, không có context để tra res của app"
            FGLog.e(msg)
            return LayoutLookup.Missing(msg)
        }
        val pkg = context.packageName
        val res: Int = try {
            // getIdentifier returns 0 for an absent name. A thrown exception is folded into the
            // same 0, so both reach one Missing branch.
            context.resources.getIdentifier(key, "layout", pkg)
        } catch (e: Throwable) {
            // getIdentifier ném → coi như vắng → Missing, vẫn báo.
            FGLog.e("getIdentifier('$key') ném exception", e)
            0
        }
        // 0 is never a valid resource id, so it stands for "not found".
        if (res == 0) {
            val msg = "layout của app '$key' không có trong res/layout của app (package $pkg) — " +
                    "kiểm tên file, và bản release có bật shrink thì kiểm keep rule '@layout/fgx_*'"
            FGLog.e(msg)
            return LayoutLookup.Missing(msg)
        }
        return LayoutLookup.Found(LayoutRef(key, res, fromApp = true))
    }

    /**
     * Inflate layout đã resolve, gom lỗi inflate vào Result.
     * Với layout của app: sau inflate, check contract (fg_ad_root + headline + label)
     * — sai contract → [InflateResult.Err], không tự đoán asset.
     */
    fun inflate(context: Context, ref: LayoutRef): InflateResult {
        val root = try {
            // With a null parent and attachToRoot false, inflate returns the layout's own root
            // view, which is what the type check below inspects.
            LayoutInflater.from(context).inflate(ref.res, null, false)
        } catch (e: Throwable) {
            FGLog.e("inflate layout '${ref.name}' fail", e)
            return InflateResult.Err("inflate layout '${ref.name}' fail: " +
                    "${e.javaClass.simpleName} ${e.message}")
        }
        // Root layout phải là NativeAdView của AdMob.
        if (root !is NativeAdView) {
            // This applies to lib and app layouts alike. Any other root type ends in Err before
            // the app contract is checked.
            return InflateResult.Err("root của layout '${ref.name}' phải là NativeAdView, " +
                    "đang là ${root.javaClass.name}")
        }
        // Layout app (fgx_*) phải theo contract (root + headline + label).
        if (ref.fromApp) {
            // Only fromApp refs are validated. Lib layouts skip the contract check.
            checkAppContract(ref.name, root)?.let { return InflateResult.Err(it) }
        }
        return InflateResult.Ok(root)
    }

    /** Check contract layout app. Trả message lỗi nếu sai, null nếu đạt. */
    private fun checkAppContract(name: String, root: NativeAdView): String? {
        // Checks run in a fixed order: root id, headline presence, headline type, then label. The
        // first failure's message is returned.
        if (root.id != R.id.fg_ad_root) {
            return "layout của app '$name': root NativeAdView phải có android:id=\"@id/fg_ad_root\""
        }
        // findViewById searches the root and all its descendants, so the headline may be nested at
        // any depth.
        val headline = root.findViewById<View>(R.id.fg_ad_headline)
            ?: return "layout của app '$name' thiếu fg_ad_headline (TextView) — asset AdMob bắt buộc hiển thị"
        if (headline !is TextView) {
            return "layout của app '$name': fg_ad_headline phải là TextView, đang là ${headline.javaClass.simpleName}"
        }
        if (root.findViewById<View>(R.id.fg_ad_label) == null) {
            return "layout của app '$name' thiếu fg_ad_label (nhãn \"Ad\") — policy AdMob bắt buộc"
        }
        return null
    }

    /** Tên các layout của lib. */
    fun names(): Set<String> = map.keys
}
