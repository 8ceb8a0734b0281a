/*
 * Loads word lists from JSON, either bundled assets or a raw string, into WordDb and reads them
 * back through it on the IO dispatcher. Reading and changing the current selection and per-list
 * last-word progress is done synchronously in SharedPreferences. parse turns one JSON document
 * into a WordList tree of Word, Sense, Gloss, LexItem and CollocItem. Required keys throw
 * JSONException, while optional keys fall back to empty strings, false or empty lists. Both import
 * paths parse fully before calling WordDb, so a document that fails to parse imports nothing.
 */
package com.nordevio.app.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 单词表仓库。内置包从 assets/wordlists 打包进来；后续表用 install() 导入。
 * 全部内容持久化在 SQLite（WordDb），进度在 SharedPreferences。
 */
class WordListStore(context: Context) {
    /**
     * The application context is kept so the store holds no reference to a short-lived context
     * such as an Activity.
     */
    private val appContext = context.applicationContext
    private val db = WordDb(appContext)
    private val prefs = appContext.getSharedPreferences("wordflow", Context.MODE_PRIVATE)
    /**
     * Only remove uses this directory, to delete a file named after the list id.
     */
    private val dir = File(appContext.filesDir, "wordlists")

    /** 已安装的词表（仅元数据），全部从 SQLite 读 */
    suspend fun installed(): List<WordList> = withContext(Dispatchers.IO) { db.metaList() }

    /** 补齐 APK 内置包并写入 SQLite；单个文件失败时跳过。 */
    suspend fun ensureBundled(context: Context) {
        withContext(Dispatchers.IO) {
            // A null asset listing ends the import with nothing done, and only names ending in
            // .json are read.
            val names = context.assets.list("wordlists") ?: return@withContext
            for (fn in names.filter { it.endsWith(".json") }) {
                runCatching {
                    val text = context.assets.open("wordlists/$fn").bufferedReader().use { it.readText() }
                    val wl = parse(text)
                    // The check is by id only, so a bundled file whose id is already stored is not
                    // reimported even if its version differs.
                    if (!db.hasList(wl.id)) db.importList(wl)  // 已有则跳过不重写整表
                }
            }
        }
    }

    /** 读某表全部单词 */
    suspend fun loadWords(listId: String): List<Word> = withContext(Dispatchers.IO) { db.loadWords(listId) }

    /** 在某表内搜索 */
    suspend fun search(listId: String, query: String): List<Word> =
        withContext(Dispatchers.IO) { db.search(listId, query) }

    /** 安装一份 JSON 词表（导入）。抛异常由调用方处理 */
    suspend fun install(raw: String): WordList = withContext(Dispatchers.IO) {
        // There is no existence check here, so what happens to an id that is already stored
        // depends on WordDb.importList.
        val wl = parse(raw)
        db.importList(wl)
        wl
    }

    /**
     * The result is File.delete's Boolean, which is false when no such file exists.
     */
    suspend fun remove(listId: String) = withContext(Dispatchers.IO) {
        db.deleteList(listId)
        File(dir, "$listId.json").delete() // 删除导入文件
    }

    /** 进度 */
    fun selectedId(): String = prefs.getString(KEY_SELECTED, "") ?: ""
    /**
     * apply makes the new value visible to later reads at once and writes it to disk in the
     * background.
     */
    fun select(id: String) = prefs.edit().putString(KEY_SELECTED, id).apply()
    /**
     * Each list has its own key: list id "abc" is stored under "wordlist_last_abc", and "" is
     * returned when nothing has been saved.
     */
    fun lastWordId(listId: String): String = prefs.getString(KEY_LAST + listId, "") ?: ""
    fun saveLastWord(listId: String, wordId: String) =
        prefs.edit().putString(KEY_LAST + listId, wordId).apply()

    // ---------- JSON 解析 ----------

    fun parse(raw: String): WordList {
        // Raw text that is not a JSON object throws JSONException here, before any field is read.
        val o = JSONObject(raw)
        // Missing "id" or "name" throws JSONException; "version" defaults to 1; "wordCount" is the raw
        // array length, which matches words because every element becomes one word or the parse
        // throws.
        return WordList(
            id = o.getString("id"),
            name = o.getString("name"),
            note = o.optString("note", ""),
            words = parseWords(o.optJSONArray("words")),
            version = o.optInt("version", 1),
            wordCount = o.optJSONArray("words")?.length() ?: 0,
        )
    }

    private fun parseWords(arr: JSONArray?): List<Word> {
        if (arr == null) return emptyList()
        val list = ArrayList<Word>(arr.length())
        // getJSONObject throws on any element that is not an object, so one malformed word fails
        // the whole list.
        for (i in 0 until arr.length()) list += parseWord(arr.getJSONObject(i))
        return list
    }

    /**
     * id and spelling are required; every other field defaults to "" or an empty list.
     */
    private fun parseWord(o: JSONObject): Word {
        return Word(
            id = o.getString("id"),
            spelling = o.getString("spelling"),
            phonetic = o.optString("phonetic", ""),
            tag = o.optString("tag", ""),
            senses = parseSenses(o.optJSONArray("senses")),
            forms = parseLex(o.optJSONArray("forms")),
            synonyms = parseLex(o.optJSONArray("synonyms")),
            antonyms = parseLex(o.optJSONArray("antonyms")),
            collocations = parseCollocations(o.optJSONArray("collocations")),
            example = o.optString("example", ""),
            exampleZh = o.optString("exampleZh", ""),
        )
    }

    private fun parseSenses(arr: JSONArray?): List<Sense> {
        if (arr == null) return emptyList()
        val out = ArrayList<Sense>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.getJSONObject(i)
            // A sense without glosses gets an empty gloss list, but a sense missing pos throws at
            // the end of its iteration.
            val glossArr = s.optJSONArray("glosses")
            val glosses = ArrayList<Gloss>()
            if (glossArr != null) {
                for (x in 0 until glossArr.length()) {
                    val g = glossArr.getJSONObject(x)
                    // Each gloss needs text; strong defaults to false.
                    glosses += Gloss(g.getString("text"), g.optBoolean("strong", false))
                }
            }
            out += Sense(s.getString("pos"), glosses)
        }
        return out
    }

    private fun parseLex(arr: JSONArray?): List<LexItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<LexItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // word is required, pos and zh default to "", and strong defaults to false.
            out += LexItem(o.getString("word"), o.optString("pos", ""), o.optString("zh", ""), o.optBoolean("strong", false))
        }
        return out
    }

    private fun parseCollocations(arr: JSONArray?): List<CollocItem> {
        if (arr == null) return emptyList()
        val out = ArrayList<CollocItem>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            // phrase is required; zh defaults to "" and strong to false.
            out += CollocItem(o.getString("phrase"), o.optString("zh", ""), o.optBoolean("strong", false))
        }
        return out
    }

    private companion object {
        /**
         * The selection uses one fixed key, while last-word progress uses KEY_LAST joined with the
         * list id.
         */
        const val KEY_SELECTED = "wordlist_selected"
        const val KEY_LAST = "wordlist_last_"
    }
}
