/*
 * Hands the mastered set unchanged to the study store's saveMastered.
 */
package com.nordevio.app.ui

import com.nordevio.app.study.StudyStore

suspend fun saveMastered(studyStore: StudyStore, mastered: Set<String>) {
  studyStore.saveMastered(mastered)
}
