/*
 * Holds one word list's metadata and words, as stored by WordDb.
 */
package com.nordevio.app.data

data class WordList(
    val id: String,
    val name: String,
    val note: String,
    val words: List<Word>,
    val version: Int = 1,
    val wordCount: Int = 0
)
