package com.nordevio.app.study

/** 学习器跨会话保留的数据 */
data class SeenRecord(val count: Int, val lastSeenAt: Long)
