package com.nordevio.app.ui

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.nordevio.app.data.Word
import com.nordevio.app.data.WordListStore
import com.nordevio.app.study.SeenRecord

import kotlinx.coroutines.delay

/**
 * Handle the word at [index] becoming current.
 * - Persists the current word as the last-word checkpoint for this list.
 * - Tops up the queue when we are within three words of the tail, skipping
 *   words among the last 30 in the queue.
 * - After a 1.2s dwell, counts the word as seen in [records].
 */
suspend fun advanceWordQueue(
  index: Int,
  listStore: WordListStore,
  records: SnapshotStateMap<String, SeenRecord>,
  queue: MutableState<List<Word>>,
  listId: MutableState<String>,
  allWords: MutableState<List<Word>>,
  mastered: SnapshotStateMap<String, Boolean>,
  now: MutableLongState,
) {
  // An out-of-range index returns before anything is saved or counted.
  val word = queue.value.getOrNull(index) ?: return
  listStore.saveLastWord(listId.value, word.id)
  // With 20 queued words, index 17 or later triggers the top-up.
  if (index >= queue.value.size - 3) {
    val recentIds = queue.value.takeLast(30).map { it.id }.toSet()
    val batch = buildBatch(allWords, mastered, records, now, 40)
    val fresh = batch.filter { it.id !in recentIds }
    // If every batch word was recent, the queue stays as it is.
    if (fresh.isNotEmpty()) {
      queue.value = queue.value + fresh
    }
  }
  // Cancelling during this wait leaves the word uncounted.
  delay(1_200L)
  val record = records[word.id]
  // A word with no record starts at a count of 1.
  records[word.id] = SeenRecord((record?.count ?: 0) + 1, System.currentTimeMillis())
}
