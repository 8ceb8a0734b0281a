/*
 * Stores word lists in a local SQLite database and reads them back as WordList and Word objects.
 * importList writes a list's words and its lists row inside one transaction, and stores senses,
 * forms, synonyms, antonyms and collocations as JSON text. loadWords and search select the same
 * eleven columns in the same order, so readWord and the decode helpers can rebuild each Word. The
 * gloss and spelling_len columns exist only for searching and ordering.
 */
package com.nordevio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

/**
 * The helper is given the application context, and the constructor argument itself is not stored.
 */
class WordDb(context: Context) :
    SQLiteOpenHelper(context.applicationContext, "wordflow.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // word_count is saved at import time, so metaList can report sizes without loading any
        // words.
        db.execSQL("CREATE TABLE lists (id TEXT PRIMARY KEY, name TEXT, note TEXT, version INTEGER, word_count INTEGER)")
        // Rows are keyed by (list_id, id), so the same word id may appear in several lists;
        // importList fills the derived columns gloss and spelling_len.
        db.execSQL(
            "CREATE TABLE words (" +
                "list_id TEXT NOT NULL, id TEXT NOT NULL, spelling TEXT NOT NULL, " +
                "phonetic TEXT, tag TEXT, senses TEXT, forms TEXT, synonyms TEXT, " +
                "antonyms TEXT, collocations TEXT, example TEXT, example_zh TEXT, " +
                "gloss TEXT, spelling_len INTEGER, " +
                "PRIMARY KEY(list_id, id))"
        )
        // Serves the list_id filter used by loadWords, search and the deletes.
        db.execSQL("CREATE INDEX idx_words_list ON words(list_id)")
    }

    /**
     * Any version change drops both tables and recreates them, so every imported list is lost and
     * must be imported again.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL("DROP TABLE IF EXISTS words")
        db.execSQL("DROP TABLE IF EXISTS lists")
        onCreate(db)
    }

    /**
     * Returns true only when a lists row exists for the id; words rows alone do not count.
     */
    fun hasList(listId: String): Boolean {
        readableDatabase.rawQuery("SELECT 1 FROM lists WHERE id = ? LIMIT 1", arrayOf(listId)).use {
            return it.moveToFirst()
        }
    }

    /** 列表元信息（不带 words） */
    fun metaList(): List<WordList> {
        // Rows come sorted by name, and a null name or note becomes an empty string. words stays
        // empty, while wordCount comes from the stored count.
        val out = ArrayList<WordList>()
        readableDatabase.rawQuery(
            "SELECT id, name, note, version, word_count FROM lists ORDER BY name", null
        ).use { c ->
            while (c.moveToNext()) {
                out.add(
                    WordList(
                        id = c.getString(0),
                        name = c.getString(1) ?: "",
                        note = c.getString(2) ?: "",
                        words = emptyList(),
                        version = c.getInt(3),
                        wordCount = c.getInt(4)
                    )
                )
            }
        }
        return out
    }

    /**
     * Removes the list's words and then its metadata row; an unknown id deletes nothing.
     */
    fun deleteList(listId: String) {
        val db = writableDatabase
        db.delete("words", "list_id = ?", arrayOf(listId))
        db.delete("lists", "id = ?", arrayOf(listId))
    }

    /**
     * Replaces a list wholesale: the old words for the id are deleted first, so words missing from
     * the new list do not linger. If any step throws, endTransaction runs without success and the
     * previous data stays.
     */
    fun importList(list: WordList) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("words", "list_id = ?", arrayOf(list.id))
            for (w in list.words) {
                val cv = ContentValues().apply {
                    put("list_id", list.id)
                    put("id", w.id)
                    put("spelling", w.spelling)
                    put("phonetic", w.phonetic)
                    put("tag", w.tag)
                    put("senses", encodeSenses(w.senses))
                    put("forms", encodeLex(w.forms))
                    put("synonyms", encodeLex(w.synonyms))
                    put("antonyms", encodeLex(w.antonyms))
                    put("collocations", encodeColloc(w.collocations))
                    put("example", w.example)
                    put("example_zh", w.exampleZh)
                    // Joins every gloss text of every sense with spaces; for example, glosses
                    // 'run' and 'jog' give 'run jog'. search matches against this column, but
                    // readWord never reads it.
                    put(
                        "gloss", w.senses.joinToString(" ") { s ->
                            s.glosses.joinToString(" ") { it.text }
                        }
                    )
                    // loadWords and search use this to list shorter spellings first.
                    put("spelling_len", w.spelling.length)
                }
                // With CONFLICT_REPLACE, a word id repeated within one list keeps the later entry.
                db.insertWithOnConflict("words", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            // The old lists row is deleted and reinserted, so name, note, version and word_count
            // all come from the new list.
            db.delete("lists", "id = ?", arrayOf(list.id))
            val listValues = ContentValues().apply {
                put("id", list.id)
                put("name", list.name)
                put("note", list.note)
                put("version", list.version)
                put("word_count", list.words.size)
            }
            db.insertWithOnConflict("lists", null, listValues, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** 加载某词表的全部词为 Word 列表 */
    fun loadWords(listId: String): List<Word> {
        // Sorts by length and then by spelling, so 'go' comes before 'goal'; an unknown id gives
        // an empty list.
        val out = ArrayList<Word>()
        readableDatabase.rawQuery(
            "SELECT id, spelling, phonetic, tag, senses, forms, synonyms, antonyms, " +
                "collocations, example, example_zh FROM words WHERE list_id = ? " +
                "ORDER BY spelling_len ASC, spelling ASC",
            arrayOf(listId)
        ).use { c -> while (c.moveToNext()) out.add(readWord(c)) }
        return out
    }

    /** 多词 OR 搜索，按命中词数和首词匹配程度排序 */
    fun search(listId: String, raw: String, limit: Int = 200): List<Word> {
        // Splits on runs of whitespace, so '  run  fast ' gives ['run', 'fast']; blank input
        // returns an empty list without querying.
        val terms = raw.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (terms.isEmpty()) return emptyList()

        // A row matches if any term appears in spelling, gloss or tag.
        val cond = terms.joinToString(" OR ") {
            "(spelling LIKE ? ESCAPE '\\' OR gloss LIKE ? ESCAPE '\\' OR tag LIKE ? ESCAPE '\\')"
        }
        // Counts how many terms hit a row, so for 'run fast' a word matching both terms ranks
        // above one matching only 'run'.
        val score = terms.joinToString(" + ") {
            "CASE WHEN (spelling LIKE ? ESCAPE '\\' OR gloss LIKE ? ESCAPE '\\' OR tag LIKE ? ESCAPE '\\') THEN 1 ELSE 0 END"
        }
        // Within equal scores, the first term decides the order: spelling equal to it (LIKE
        // without wildcards), then spelling starting with it, then spelling ending with it, then
        // gloss containing it, then the rest. Remaining ties fall back to length and spelling.
        val sql = "SELECT id, spelling, phonetic, tag, senses, forms, synonyms, antonyms, " +
            "collocations, example, example_zh FROM words " +
            "WHERE list_id = ? AND ($cond) " +
            "ORDER BY ($score) DESC, " +
            "CASE WHEN spelling LIKE ? ESCAPE '\\' THEN 0 " +
            "WHEN spelling LIKE ? ESCAPE '\\' THEN 1 " +
            "WHEN spelling LIKE ? ESCAPE '\\' THEN 2 " +
            "WHEN gloss LIKE ? ESCAPE '\\' THEN 3 " +
            "ELSE 4 END, spelling_len ASC, spelling ASC LIMIT ?"

        // Arguments must follow the placeholder order: list id, three per term for WHERE, three
        // per term for the score, four for the first-term ranking, then the limit. Two terms give
        // 1+6+6+4+1 = 18.
        val args = ArrayList<String>()
        args.add(listId)
        for (t in terms) {
            val pat = "%" + escapeLike(t) + "%"
            args.add(pat); args.add(pat); args.add(pat)
        }
        for (t in terms) {
            val pat = "%" + escapeLike(t) + "%"
            args.add(pat); args.add(pat); args.add(pat)
        }
        val first = escapeLike(terms[0])
        args.add(first)
        args.add("$first%")
        args.add("%$first")
        args.add("%$first%")
        args.add(limit.toString())

        // readWord reads columns by position, so this SELECT and the one in loadWords must keep
        // the same column order.
        val out = ArrayList<Word>()
        readableDatabase.rawQuery(sql, args.toTypedArray()).use { c ->
            while (c.moveToNext()) out.add(readWord(c))
        }
        return out
    }

    /**
     * The backslash is escaped first, so the backslashes added for % and _ are not doubled. With
     * the backslash ESCAPE, a term like '50%' matches that literal text.
     */
    private fun escapeLike(s: String): String =
        s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")

    // ------- private helpers -------

    private fun readWord(c: Cursor): Word = Word(
        id = c.getString(0),
        spelling = c.getString(1),
        phonetic = c.getString(2) ?: "",
        tag = c.getString(3) ?: "",
        senses = decodeSenses(c.getString(4)),
        forms = decodeLex(c.getString(5)),
        synonyms = decodeLex(c.getString(6)),
        antonyms = decodeLex(c.getString(7)),
        collocations = decodeColloc(c.getString(8)),
        example = c.getString(9) ?: "",
        exampleZh = c.getString(10) ?: ""
    )

    /**
     * Produces [{pos, glosses:[{text, strong}]}], the shape decodeSenses reads back.
     */
    private fun encodeSenses(list: List<Sense>): String {
        val arr = JSONArray()
        for (s in list) {
            val glossArr = JSONArray()
            for (g in s.glosses) {
                glossArr.put(JSONObject().put("text", g.text).put("strong", g.strong))
            }
            arr.put(JSONObject().put("pos", s.pos).put("glosses", glossArr))
        }
        return arr.toString()
    }

    /**
     * Each item becomes {word, pos, zh, strong}; forms, synonyms and antonyms all share this
     * encoding.
     */
    private fun encodeLex(list: List<LexItem>): String {
        val arr = JSONArray()
        for (l in list) arr.put(JSONObject().put("word", l.word).put("pos", l.pos).put("zh", l.zh).put("strong", l.strong))
        return arr.toString()
    }

    /**
     * Each collocation becomes {phrase, zh, strong}, which decodeColloc reads back.
     */
    private fun encodeColloc(list: List<CollocItem>): String {
        val arr = JSONArray()
        for (c in list) arr.put(JSONObject().put("phrase", c.phrase).put("zh", c.zh).put("strong", c.strong))
        return arr.toString()
    }

    // On malformed JSON the entries parsed so far are kept
    private fun decodeSenses(raw: String?): List<Sense> {
        // Null or empty text yields no senses.
        if (raw.isNullOrEmpty()) return emptyList()
        val out = ArrayList<Sense>()
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // A sense without glosses decodes with an empty gloss list. A missing pos or gloss
                // text throws and stops decoding at that entry.
                val ga = o.optJSONArray("glosses") ?: JSONArray()
                val glosses = ArrayList<Gloss>(ga.length())
                for (j in 0 until ga.length()) {
                    val g = ga.getJSONObject(j)
                    glosses.add(Gloss(g.getString("text"), g.optBoolean("strong", false)))
                }
                out.add(Sense(o.getString("pos"), glosses))
            }
        }
        return out
    }

    /**
     * A missing word key throws and stops decoding at that entry, keeping earlier items. Missing
     * pos and zh become empty strings, and a missing strong becomes false.
     */
    private fun decodeLex(raw: String?): List<LexItem> {
        if (raw.isNullOrEmpty()) return emptyList()
        val out = ArrayList<LexItem>()
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    LexItem(
                        word = o.getString("word"),
                        pos = o.optString("pos", ""),
                        zh = o.optString("zh", ""),
                        strong = o.optBoolean("strong", false)
                    )
                )
            }
        }
        return out
    }

    /**
     * Follows the same rules as decodeLex: phrase is required, while zh and strong fall back to an
     * empty string and false.
     */
    private fun decodeColloc(raw: String?): List<CollocItem> {
        if (raw.isNullOrEmpty()) return emptyList()
        val out = ArrayList<CollocItem>()
        runCatching {
            val arr = JSONArray(raw)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                out.add(
                    CollocItem(
                        phrase = o.getString("phrase"),
                        zh = o.optString("zh", ""),
                        strong = o.optBoolean("strong", false)
                    )
                )
            }
        }
        return out
    }
}
