/*
 * Turns the host's config JSON into an FGConfig inside ConfigResult.Ok, or returns
 * ConfigResult.Err with a readable message for the first problem found. parse reads the root
 * object first. It then walks the placements array in order and builds a map keyed by trimmed id.
 * Last, it fills logLevel and testDeviceIds with fallbacks, using parseStringArray for the
 * optional string list.
 */
package com.garbefen.fgnative

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parse/validate config JSON host truyền lúc init — bắt Throwable (không chỉ Exception)
 * để vẫn trả Err đọc được khi parse JSON lỗi.
 */
internal data class FGConfig(
    val logLevel: String,
    val testDeviceIds: List<String>,
    val placements: Map<String, PlacementConfig>,
) {
    companion object {
        private const val DEFAULT_LOG_LEVEL = "release"

        fun parse(configJson: String?): ConfigResult {
            val root: JSONObject
            try {
                // A null input becomes an empty string, which JSONObject rejects, so the catch
                // returns Err instead of throwing.
                root = JSONObject(configJson.orEmpty())
            } catch (e: Throwable) {
                return ConfigResult.Err("configJson không parse được thành JSON object: ${e.message}")
            }

            val placementsArr = root.optJSONArray("placements")
                ?: return ConfigResult.Err("thiếu mảng 'placements' (hoặc không phải array)")
            if (placementsArr.length() == 0) {
                return ConfigResult.Err("mảng 'placements' rỗng — lib không có gì để load")
            }

            // LinkedHashMap keeps placements in array order.
            val placements = LinkedHashMap<String, PlacementConfig>(placementsArr.length())
            for (i in 0 until placementsArr.length()) {
                val item = placementsArr.optJSONObject(i)
                    ?: return ConfigResult.Err("placements[$i] không phải JSON object")
                val id = item.optString("id", "").trim()
                if (id.isEmpty()) return ConfigResult.Err("placements[$i].id thiếu hoặc blank")
                // Duplicates are rejected, not overwritten, and the check runs after trimming. For
                // example, ids "home" and " home" both become "home", so the entry at index 1
                // fails.
                if (id in placements) return ConfigResult.Err("placements[$i].id = '$id' bị trùng với placement khai trước đó")
                val adUnitId = item.optString("adUnitId", "").trim()
                if (adUnitId.isEmpty()) return ConfigResult.Err("placement '$id': thiếu 'adUnitId' hoặc blank")
                placements[id] = PlacementConfig(id, adUnitId)
            }

            // A missing, empty or whitespace-only logLevel falls back to "release". Any other
            // value is kept as written and is not checked here.
            val parsedLogLevel = root.optString("logLevel", DEFAULT_LOG_LEVEL).trim().ifEmpty { DEFAULT_LOG_LEVEL }
            return ConfigResult.Ok(FGConfig(
                logLevel = parsedLogLevel,
                testDeviceIds = parseStringArray(root.optJSONArray("testDeviceIds")),
                placements = placements,
            ))
        }

        private fun parseStringArray(arr: JSONArray?): List<String> {
            if (arr == null || arr.length() == 0) return emptyList()
            // Entries that are blank after trimming are dropped, so ["a", " ", "b"] gives [a, b].
            return (0 until arr.length()).mapNotNull {
                val s = arr.optString(it, "").trim()
                if (s.isEmpty()) null else s
            }
        }
    }
}
