/*
 * Hands the string-keyed seen-record map unchanged to the study store's saveRecords.
 */
package com.nordevio.app.ui

import com.nordevio.app.study.SeenRecord
import com.nordevio.app.study.StudyStore

suspend fun saveRecords(
  studyStore: StudyStore,
  records: Map<String, SeenRecord>,
) {
  studyStore.saveRecords(records)
}
