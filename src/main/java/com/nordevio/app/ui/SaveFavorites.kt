/*
 * Hands the favorites set unchanged to the study store's saveFavorites.
 */
package com.nordevio.app.ui

import com.nordevio.app.study.StudyStore

suspend fun saveFavorites(studyStore: StudyStore, favorites: Set<String>) {
  studyStore.saveFavorites(favorites)
}
