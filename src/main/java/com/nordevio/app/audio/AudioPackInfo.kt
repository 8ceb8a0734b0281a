package com.nordevio.app.audio

/** 离线「人声」音频包描述（对应 index.json 清单） */
data class AudioPackInfo(
    val url: String,
    val sizeBytes: Long,
    val sha256: String,
    val version: Int,
    val wordCount: Int,
)
