package com.nordevio.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.nordevio.app.data.Word
import com.nordevio.app.study.Scheduler
import com.nordevio.app.study.SeenRecord

import kotlin.random.Random

/**
 * Draws up to [size] words of [allWords] that [mastered] does not mark, without repeats, each
 * with a chance in proportion to its [Scheduler.weight] at [now].
 */
fun buildBatch(
  allWords: MutableState<List<Word>>,
  mastered: SnapshotStateMap<String, Boolean>,
  records: SnapshotStateMap<String, SeenRecord>,
  now: MutableLongState,
  size: Int,
): List<Word> {
  val pool = allWords.value.filter { mastered[it.id] != true }.toMutableList()
  val weights = pool.map { Scheduler.weight(records[it.id], now.longValue) }.toMutableList()
  val batch = ArrayList<Word>()
  while (batch.size < size && pool.isNotEmpty()) {
    var r = Random.nextFloat() * weights.sum()
    var i = 0
    while (i < pool.lastIndex && r >= weights[i]) {
      r -= weights[i]
      i++
    }
    batch += pool.removeAt(i)
    weights.removeAt(i)
  }
  return batch
}
