/*
 * Tests search ranking, literal matching of LIKE wildcards and a parse failure, each on a small
 * list "t" built by list().
 */
package com.nordevio.app.data

import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WordListStoreTest {
    private val store = WordListStore(RuntimeEnvironment.getApplication())

    /**
     * Each word's id and spelling are the same string, with a single n. sense and one gloss.
     */
    private fun list(vararg words: Pair<String, String>) = """{"id":"t","name":"T","words":[""" +
        words.joinToString(",") { (spelling, gloss) ->
            """{"id":"$spelling","spelling":"$spelling","senses":[{"pos":"n.","glosses":[{"text":"$gloss"}]}]}"""
        } + "]}"

    @Test
    fun searchRanksByMatchedTermsThenHowTheFirstTermMatches() = runBlocking {
        store.install(list("mark" to "标记", "remark" to "评论", "market" to "市场", "marks" to "记号", "bench" to "长凳"))
        // The exact match comes first, then the words starting with mark, then remark; bench
        // matches nothing.
        assertEquals(listOf("mark", "marks", "market", "remark"), store.search("t", "mark").map { it.spelling })
        // several terms are OR-ed, and a word matching more of them ranks first
        assertEquals(listOf("market", "mark", "marks", "remark"), store.search("t", "mark 市场").map { it.spelling })
        assertEquals(emptyList<Word>(), store.search("t", "  "))
    }

    @Test
    fun likeWildcardsInTheQueryMatchLiterally() = runBlocking {
        store.install(list("50%" to "百分之五十", "500" to "五百", "a_b" to "下划线", "axb" to "乘"))
        // % and _ must match literally, so 500 and axb are not hits.
        assertEquals(listOf("50%"), store.search("t", "50%").map { it.spelling })
        assertEquals(listOf("a_b"), store.search("t", "a_b").map { it.spelling })
    }

    @Test(expected = JSONException::class)
    fun parseOfAWordWithoutSpellingThrows() {
        store.parse("""{"id":"t","name":"T","words":[{"id":"x"}]}""")
    }
}
