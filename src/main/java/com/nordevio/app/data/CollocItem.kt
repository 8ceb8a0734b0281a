package com.nordevio.app.data

/** 搭配：短语 + 中文 + 是否重点 */
data class CollocItem(val phrase: String, val zh: String, val strong: Boolean = false)
