package com.nordevio.app.data

/** 义项：词性 + 多条释义。 */
data class Sense(val pos: String, val glosses: List<Gloss>)
