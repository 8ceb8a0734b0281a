/*
 * Keeps imported voice packs as a JSON array in a private SharedPreferences file, along with the
 * selected pack id. add reads the list through installed, drops any entry with the same id,
 * appends the new pack and rewrites the whole array; select stores only the id. Reads do not
 * throw: a missing or unparsable array yields an empty list, and a missing selection falls back to
 * the built-in system pack's id.
 */
package com.nordevio.app.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * 语音包持久化 + 已装列表 + 当前选中项（SharedPreferences）。
 *
 * 只存清单与选择。
 */
class VoicePackStore(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences("wordflow", Context.MODE_PRIVATE)

    /** 已导入语音包，不含内置项。 */
    fun installed(): List<VoicePack> {
        val raw = prefs.getString(KEY_PACKS, null) ?: return emptyList()
        return try {
            val arr = JSONArray(raw)
            List(arr.length()) { i ->
                val o = arr.getJSONObject(i)
                VoicePack(
                    id = o.getString("id"),
                    name = o.getString("name"),
                    note = o.optString("note", ""),
                    version = o.optInt("version", 1),
                    builtIn = false
                )
            }
        } catch (e: Exception) {
            // One failing entry, such as one without an id or name, empties the whole result
            // rather than just that entry.
            emptyList()
        }
    }

    /** 登记一个语音包（按 id 去重，新项替换旧项）。 */
    fun add(pack: VoicePack) {
        // Re-adding an existing id replaces the old entry and moves it to the end.
        val next = installed().filterNot { it.id == pack.id } + pack
        save(next)
    }

    /** 当前选中的语音包 id；默认内置系统 TTS。 */
    fun selectedId(): String = prefs.getString(KEY_SELECTED, VoicePacks.system.id) ?: VoicePacks.system.id

    fun select(id: String) {
        prefs.edit().putString(KEY_SELECTED, id).apply()
    }

    private fun save(packs: List<VoicePack>) {
        val arr = JSONArray()
        packs.forEach { p ->
            arr.put(JSONObject().put("id", p.id).put("name", p.name).put("note", p.note).put("version", p.version))
        }
        prefs.edit().putString(KEY_PACKS, arr.toString()).apply()
    }

    private companion object {
        const val KEY_PACKS = "voicepacks"
        const val KEY_SELECTED = "voicepack_selected"
    }
}
