/*
 * Fetches a JSON manifest describing a zipped audio pack, downloads and SHA-256 checks that zip,
 * then unpacks it under filesDir/audio, replacing whatever was there. Lookups rebuild the path
 * from the word with shardOf and safeName, so they only find files that the zip stored under that
 * same layout. The root directory is the only shared state: clear and downloadAndInstall wipe it,
 * while fileFor, installedCount and installedBytes read it. Call fetchInfo first, because
 * downloadAndInstall needs its url and sha256.
 */
package com.nordevio.app.audio

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 离线「人声」音频包：下载后解压到 filesDir/audio/{shard}/{URL 编码后的词}.m4a。
 */
class AudioPack(context: Context) {
    companion object {
        const val BASE = "https://downloads.example/audio/"
    }

    private val appContext = context.applicationContext
    private val root = File(appContext.filesDir, "audio")

    /** 该词的本地人声文件，没有/损坏返回 null */
    fun fileFor(word: String): File? {
        val f = File(File(root, shardOf(word)), safeName(word) + ".m4a")
        // Files of 512 bytes or less count as absent, so an empty or truncated write reads as
        // missing.
        return if (f.exists() && f.length() > 512) f else null
    }

    /** 已安装的音频数 */
    fun installedCount(): Int =
        root.walkTopDown().count { it.isFile && it.extension == "m4a" }

    /** 已安装占用字节数 */
    fun installedBytes(): Long =
        root.walkTopDown().filter { it.isFile }.sumOf { it.length() }

    fun clear() {
        root.deleteRecursively()
    }

    /** 拉清单 BASE/index.json */
    suspend fun fetchInfo(): AudioPackInfo = withContext(Dispatchers.IO) {
        // The timestamp parameter makes every request URL different, so a cached copy of the index
        // is not returned.
        val conn = (URL("${BASE}index.json?t=${System.currentTimeMillis()}")
            .openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
        }
        try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            val json = conn.inputStream.bufferedReader().use { it.readText() }
            JSONObject(json).let {
                // Missing keys fall back to defaults, so version becomes 1 and url becomes blank,
                // which downloadAndInstall rejects.
                AudioPackInfo(
                    url = it.optString("url", ""),
                    sizeBytes = it.optLong("sizeBytes", 0L),
                    sha256 = it.optString("sha256", ""),
                    version = it.optInt("version", 1),
                    wordCount = it.optInt("wordCount", 0),
                )
            }
        } finally {
            conn.disconnect()
        }
    }

    /**
     * 流式下载 zip → sha256 校验 → 解压到 root（覆盖式）。
     * onProgress(0..100) 在同一进度百分比去重后回调。
     * 返回值为删除临时 zip 是否成功。
     */
    suspend fun downloadAndInstall(
        info: AudioPackInfo,
        onProgress: (Int) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        if (info.url.isBlank()) error("清单缺少音频包地址")
        val tmp = File(appContext.cacheDir, "audio-pack.zip")
        val part = File(appContext.cacheDir, "audio-pack.zip.part")
        // Clears any partial file left by an earlier interrupted run.
        part.delete()

        val conn = (URL("$BASE${info.url}").openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 30_000; instanceFollowRedirects = true
        }
        try {
            if (conn.responseCode !in 200..299) error("HTTP ${conn.responseCode}")
            // This is -1 when the server sends no length; the total > 0 check below then
            // suppresses progress callbacks.
            val total = conn.contentLength.toLong()
            val md = MessageDigest.getInstance("SHA-256")
            conn.inputStream.use { input ->
                part.outputStream().use { out ->
                    val buf = ByteArray(65_536)
                    var read: Int
                    var done = 0L
                    var lastPct = -1
                    while (input.read(buf).also { read = it } > 0) {
                        out.write(buf, 0, read)
                        md.update(buf, 0, read)
                        done += read
                        if (total > 0) {
                            // For example, 1,500,000 bytes done of 3,000,000 gives 50; lastPct
                            // ensures each value is reported only once.
                            val pct = (done * 100 / total).toInt()
                            if (pct != lastPct) {
                                lastPct = pct
                                onProgress(pct)
                            }
                        }
                    }
                }
            }
            // A blank hash in the manifest skips verification entirely.
            if (info.sha256.isNotBlank()) {
                val h = md.digest().joinToString("") { "%02x".format(it) }
                if (!h.equals(info.sha256, ignoreCase = true)) {
                    part.delete(); error("音频包校验失败，已丢弃")
                }
            }
        } catch (e: Exception) {
            // On any failure the partial file is removed and the exception is rethrown to the
            // caller.
            part.delete(); throw e
        } finally {
            conn.disconnect()
        }

        if (tmp.exists()) tmp.delete()
        // The zip only appears under its final name after download and verification have finished.
        if (!part.renameTo(tmp)) { part.delete(); error("音频包写入失败") }

        root.deleteRecursively()
        root.mkdirs()
        // The trailing separator stops a sibling path such as "audio2" from passing the prefix
        // check below.
        val rootPath = root.canonicalPath + File.separator
        ZipInputStream(tmp.inputStream().buffered()).use { zip ->
            while (true) {
                val entry = zip.nextEntry ?: break
                if (entry.isDirectory) continue
                val name = entry.name.substringAfterLast('/')
                val dirPart = entry.name.substringBeforeLast('/', "")
                // For example, "a/apple.m4a" splits into dirPart "a" and name "apple.m4a", giving
                // root/a/apple.m4a.
                val dest = if (dirPart.isBlank()) File(root, name) else File(File(root, dirPart), name)
                if (name.isBlank()) continue
                // 跳过解压后会落到 root 之外的条目
                if (!dest.canonicalPath.startsWith(rootPath)) continue
                dest.parentFile?.mkdirs()
                dest.outputStream().use { zip.copyTo(it) }
                zip.closeEntry()
            }
        }
        tmp.delete()
    }

    private fun shardOf(word: String): String {
        // An empty word or a non-letter first character goes to the "_" shard.
        val c = word.firstOrNull()?.lowercaseChar() ?: '_'
        return if (c in 'a'..'z') c.toString() else "_"
    }

    /**
     * Slashes become underscores before encoding, and URLEncoder turns spaces into '+', so "ice
     * cream" becomes "ice+cream".
     */
    private fun safeName(word: String): String = URLEncoder.encode(word.replace("/", "_"), "UTF-8")
}
