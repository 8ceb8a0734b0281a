package com.nordevio.app.data

/** 一条释义（中文），[strong] 为是否重点 */
data class Gloss(val text: String, val strong: Boolean = false)
