/*
 * Tests buildBatch on four words at day 100: fresh was never seen, old was seen once 60 days
 * earlier, recent was seen five times just now, and known is mastered.
 */
package com.nordevio.app.ui

import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.nordevio.app.data.Word
import com.nordevio.app.study.SeenRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuildBatchTest {
    /**
     * Every field except id and spelling is left empty.
     */
    private fun word(id: String) = Word(id, id, "", "", emptyList(), emptyList(), emptyList(), emptyList(), emptyList(), "", "")

    private val now = mutableLongStateOf(100L * 86_400_000L)
    private val words = mutableStateOf(listOf("fresh", "old", "recent", "known").map(::word))
    private val records = mutableStateMapOf(
        "old" to SeenRecord(1, now.longValue - 60L * 86_400_000L),
        "recent" to SeenRecord(5, now.longValue),
    )
    private val mastered = mutableStateMapOf("known" to true)

    @Test
    fun leavesMasteredOutAndNeverRepeats() {
        val batch = buildBatch(words, mastered, records, now, 40)
        assertEquals(setOf("fresh", "old", "recent"), batch.map { it.id }.toSet())
        assertEquals(3, batch.size)
        // A size of 2 caps the batch below the three eligible words.
        assertEquals(2, buildBatch(words, mastered, records, now, 2).size)
    }

    @Test
    fun favoursUnseenAndLongUnseenWords() {
        // Taking the weights stated below, they total 1.525, so 3000 single-word draws should pick
        // fresh about 1967 times, old about 984 times and recent about 49 times. That leaves old
        // well above ten times recent.
        val firsts = List(3000) { buildBatch(words, mastered, records, now, 1).single().id }.groupingBy { it }.eachCount()
        // weights: fresh 1, old 0.5, recent 0.025
        assertTrue(firsts.toString(), firsts.getValue("fresh") > firsts.getValue("old"))
        assertTrue(firsts.toString(), firsts.getValue("old") > 10 * (firsts["recent"] ?: 0))
    }
}
