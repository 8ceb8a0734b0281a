/*
 * Tests AudioPack against a local DownloadServer: a checksum mismatch must throw and leave nothing
 * installed, and unpacking must filter the zip entries.
 */
package com.nordevio.app.audio

import com.nordevio.device.DownloadServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AudioPackTest {
    private val context = RuntimeEnvironment.getApplication()
    private val pack = AudioPack(context)

    @Test
    fun aChecksumMismatchThrowsAndLeavesNoPack() = runBlocking {
        DownloadServer().use { server ->
            val folder = File(context.cacheDir, "voices").apply { mkdirs() }
            File(folder, "candid.m4a").writeBytes(ByteArray(600))
            server.serveFolder(folder)
            val info = pack.fetchInfo()
            // Replacing sha256 with a digest that cannot match the served data forces the failure
            // path.
            val failure = runCatching { pack.downloadAndInstall(info.copy(sha256 = "0".repeat(64))) {} }
            assertEquals("音频包校验失败，已丢弃", failure.exceptionOrNull()?.message)
            assertEquals(0, pack.installedCount())
            // The partial download file must be deleted as well.
            assertFalse(File(context.cacheDir, "audio-pack.zip.part").exists())
        }
    }

    @Test
    fun entriesLeavingTheAudioFolderAreSkippedAndSmallFilesCountAsMissing() = runBlocking {
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            for ((name, size) in listOf("../../evil.m4a" to 600, "c/candid.m4a" to 600, "t/tiny.m4a" to 512)) {
                out.putNextEntry(ZipEntry(name))
                out.write(ByteArray(size))
                out.closeEntry()
            }
        }
        DownloadServer().use { server ->
            server.serveZip(zip.toByteArray(), 3)
            val progress = ArrayList<Int>()
            assertTrue(pack.downloadAndInstall(pack.fetchInfo()) { progress += it })
            assertEquals(100, progress.last())
        }
        assertFalse(File(context.filesDir.parentFile, "evil.m4a").exists())
        // Two files are installed, candid and tiny, yet fileFor returns null for tiny because of
        // its size.
        assertEquals(2, pack.installedCount())
        assertNotNull(pack.fileFor("candid"))
        assertNull(pack.fileFor("tiny"))
    }
}
