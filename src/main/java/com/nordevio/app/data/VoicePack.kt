package com.nordevio.app.data

/**
 * 语音包（Voicepack）。
 * 内置项（[builtIn]=true）始终存在。
 * @param id 稳定标识（参与存储/对比）；@param name 展示名；@param note 简介；@param version 版本
 */
data class VoicePack(
    val id: String,
    val name: String,
    val note: String,
    val version: Int = 1,
    val builtIn: Boolean = false
)
