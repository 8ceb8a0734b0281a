/*
 * Persists favourite IDs, mastered IDs and per-item SeenRecords as JSON strings in one private
 * SharedPreferences file. ID sets are stored as JSON arrays, and records as one object keyed by
 * item ID. Each save replaces the whole stored value. Every load returns an empty collection when
 * its key is absent or the JSON cannot be parsed.
 */
package com.nordevio.app.study

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** SharedPreferences 持久化：收藏 / 已掌握 / 记录（JSON） */
class StudyStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("wordflow", Context.MODE_PRIVATE)

    fun loadFavorites(): Set<String> = loadIds(KEY_FAVORITES)
    fun saveFavorites(ids: Set<String>) = saveIds(KEY_FAVORITES, ids)

    fun loadMastered(): Set<String> = loadIds(KEY_MASTERED)
    fun saveMastered(ids: Set<String>) = saveIds(KEY_MASTERED, ids)

    fun loadRecords(): Map<String, SeenRecord> {
        val raw = prefs.getString(KEY_RECORDS, null) ?: return emptyMap()
        return try {
            val obj = JSONObject(raw)
            buildMap {
                for (key in obj.keys()) {
                    val rec = obj.getJSONObject(key)
                    // A missing field falls back to 0, while an entry that is not an object throws
                    // and empties the whole map.
                    put(key, SeenRecord(rec.optInt("count", 0), rec.optLong("lastSeenAt", 0L)))
                }
            }
        } catch (_: Exception) { emptyMap() }
    }

    fun saveRecords(records: Map<String, SeenRecord>) {
        val obj = JSONObject()
        records.forEach { (k, v) -> obj.put(k, JSONObject().put("count", v.count).put("lastSeenAt", v.lastSeenAt)) }
        // apply() writes asynchronously. Callers must pass the full map, because this overwrites
        // all stored records.
        prefs.edit().putString(KEY_RECORDS, obj.toString()).apply()
    }

    private fun loadIds(key: String): Set<String> {
        val raw = prefs.getString(key, null) ?: return emptySet()
        return try {
            val arr = JSONArray(raw)
            buildSet { for (i in 0 until arr.length()) add(arr.getString(i)) }
        } catch (_: Exception) { emptySet() }
    }

    private fun saveIds(key: String, ids: Set<String>) =
        prefs.edit().putString(key, JSONArray(ids.toList()).toString()).apply()

    private companion object {
        const val KEY_FAVORITES = "favorites"
        const val KEY_MASTERED = "mastered"
        const val KEY_RECORDS = "records"
    }
}
