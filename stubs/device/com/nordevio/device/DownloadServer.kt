/*
 * Stand-in for the audio-pack download server behind AudioPack.BASE
 * (https://downloads.example/audio/): HTTPS on 127.0.0.1:443 with the build's certificate for
 * downloads.example. From a folder of audio files named {word}.m4a it builds the pack zip, laid
 * out as the app reads it ({shard}/{URL-encoded word}.m4a), and index.json describing it.
 */
package com.nordevio.device

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLEncoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class DownloadServer(private val version: Int = 1) : AutoCloseable {
    private val files = HashMap<String, ByteArray>()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)

    init {
        val password = "device".toCharArray()
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("device.keystore")).use { keys.load(it, password) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, password)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
        server.createContext("/audio/") { exchange ->
            val body = files[exchange.requestURI.path.removePrefix("/audio/")]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        server.start()
    }

    /** Builds the pack from every {word}.m4a in [folder]. */
    fun serveFolder(folder: File) {
        val audio = folder.listFiles { f -> f.extension == "m4a" }.orEmpty().sortedBy { it.name }
        val zip = ByteArrayOutputStream()
        ZipOutputStream(zip).use { out ->
            audio.forEach { f ->
                val word = f.nameWithoutExtension
                val first = word.firstOrNull()?.lowercaseChar() ?: '_'
                val shard = if (first in 'a'..'z') first.toString() else "_"
                out.putNextEntry(ZipEntry("$shard/" + URLEncoder.encode(word.replace("/", "_"), "UTF-8") + ".m4a"))
                out.write(f.readBytes())
                out.closeEntry()
            }
        }
        serveZip(zip.toByteArray(), audio.size)
    }

    /** Publishes [zip] as the pack, with index.json computed from its bytes. */
    fun serveZip(zip: ByteArray, wordCount: Int) {
        val name = "pack-v$version.zip"
        val sha256 = MessageDigest.getInstance("SHA-256").digest(zip).joinToString("") { "%02x".format(it) }
        files.clear()
        files[name] = zip
        files["index.json"] = org.json.JSONObject()
            .put("url", name).put("sizeBytes", zip.size).put("sha256", sha256)
            .put("version", version).put("wordCount", wordCount)
            .toString().toByteArray()
    }

    override fun close() = server.stop(0)
}
