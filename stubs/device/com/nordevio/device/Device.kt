/*
 * The start command's entry (run by surefire as -Dtest=Device): the phone stand-in opens the
 * app and performs the actions given in -Dactions, separated by "|"; with -Daudio.dir the
 * download server serves that folder's audio files.
 */
package com.nordevio.device

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceTts::class])
class Device {
    @Test
    fun run() {
        val audio = System.getProperty("device.audio").orEmpty()
        val server = if (audio.isBlank()) null else DownloadServer().apply { serveFolder(File(audio)) }
        try {
            Phone.use {
                print("start")
                System.getProperty("device.actions").orEmpty().split("|").map { it.trim() }.filter { it.isNotEmpty() }
                    .forEach { act(it); print(it) }
            }
        } finally {
            server?.close()
        }
    }
}
