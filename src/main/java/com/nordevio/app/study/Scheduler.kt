/*
 * Turns an item's SeenRecord and the current time into a draw weight; items without a record score
 * 1.
 */
package com.nordevio.app.study

/** 按出现次数与距上次出现的时间计算抽取权重 */
object Scheduler {
    private const val FLOOR = 0.15f
    const val RECOVERY_MS = 30L * 86400_000L // 30 天

    fun weight(record: SeenRecord?, now: Long): Float {
        if (record == null) return 1f  // 未见过
        val freq = 1f / (record.count + 1f)
        val days = (now - record.lastSeenAt).toFloat()
            .coerceAtLeast(0f) / RECOVERY_MS
        val recovery = days.coerceIn(0f, 1f)
        // For example, count 1 last seen 15 days ago gives 0.5 × (0.15 + 0.85 × 0.5) ≈ 0.29.
        return freq * (FLOOR + (1f - FLOOR) * recovery)
    }
}
