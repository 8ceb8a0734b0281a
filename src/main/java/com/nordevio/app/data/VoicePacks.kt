/*
 * Holds the built-in packs; system is the single entry of builtIn.
 */
package com.nordevio.app.data

/** 内置语音包目录。 */
object VoicePacks {
    val system = VoicePack(
        id = "system",
        name = "系统 TTS",
        note = "用手机自带的语音引擎朗读，不下载音频",
        builtIn = true
    )

    /** 内置可选项。 */
    val builtIn: List<VoicePack> = listOf(system)
}
