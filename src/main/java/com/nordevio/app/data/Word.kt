package com.nordevio.app.data

/** 一个词条：词头 + 音标 + 标签 + 词义 + 派生 + 同义/反义 + 搭配 + 例句。 */
data class Word(
    val id: String,
    val spelling: String,
    val phonetic: String,
    val tag: String,
    val senses: List<Sense>,
    val forms: List<LexItem>,
    val synonyms: List<LexItem>,
    val antonyms: List<LexItem>,
    val collocations: List<CollocItem>,
    val example: String,
    val exampleZh: String
)
