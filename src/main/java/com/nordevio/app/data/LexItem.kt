package com.nordevio.app.data

/**
 * 词汇项（派生/同义/反义）：词 + 词性 + 中文含义。
 * [pos] 为词性（adj. / v. …）；[strong] 为是否重点。
 */
data class LexItem(val word: String, val pos: String, val zh: String, val strong: Boolean = false)
