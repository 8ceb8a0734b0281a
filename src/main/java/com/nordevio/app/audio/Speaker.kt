/*
 * Plays a word from a local .m4a file found by audioPack when one exists, and otherwise speaks it
 * through a bound TextToSpeech engine, with the state exposed as Compose state for the UI.
 * Construction restores the saved engine package and binds it, and select saves a new choice and
 * rebinds. scanEngines lists engines through a throwaway instance, then probeAll binds each engine
 * by package to test US English, publishing results once a shared countdown reaches zero. speak
 * uses TTS only after onInit has set ready, and shutdown releases the engine, the player and its
 * stream.
 */
package com.nordevio.app.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileInputStream
import java.util.Collections
import java.util.Locale
import java.util.concurrent.atomic.AtomicInteger

/**
 * Audio playback with a precedence of:
 *  1. A human recording (.m4a) from the user's local audio pack.
 *  2. The user-chosen Android TTS engine.
 *
 * The TTS engine is discovered at runtime and the user picks which to use. No engine is
 * hard-coded.
 */
class Speaker(private val context: Context) {

    /**
     * ready is true only after onInit got SUCCESS and setLanguage returned a supported code; speak
     * checks it before touching the engine.
     */
    var ready by mutableStateOf(false); private set
    var missingVoice by mutableStateOf(false); private set
    /** Installed TTS engines, populated by scanEngines(). */
    var engines by mutableStateOf<List<EngineOption>>(emptyList()); private set
    var scanning by mutableStateOf(false); private set
    var selectedPackage by mutableStateOf<String?>(null); private set
    /** Diagnostics: what the engine reports + the last playback failure. */
    var defaultEngineName by mutableStateOf<String?>(null); private set
    var lastError by mutableStateOf<String?>(null); private set

    val audioPack = AudioPack(context)
    private val prefs = context.applicationContext
        .getSharedPreferences("wordflow", Context.MODE_PRIVATE)

    private var engine: TextToSpeech? = null
    private var player: MediaPlayer? = null
    /**
     * Holds the stream whose descriptor the fallback player reads, so the descriptor stays valid
     * while it plays; it is closed before the next file plays and at shutdown.
     */
    private var stream: FileInputStream? = null

    init {
        selectedPackage = prefs.getString(KEY_ENGINE, null)
        bind(selectedPackage)
    }

    fun hasLocalAudio(word: String): Boolean = audioPack.fileFor(word) != null

    // ----- engine discovery -----

    /**
     * Scan installed TTS engines. A temporary TextToSpeech instance lists them once it
     * has initialised and is then shut down. Each engine is then probed individually.
     */
    fun scanEngines() {
        scanning = true
        // Declared before assignment so the init callback can reach the instance it belongs to.
        var probe: TextToSpeech? = null
        probe = TextToSpeech(context.applicationContext) { status ->
            // Any failure while listing engines yields an empty list rather than a crash.
            val found: List<TextToSpeech.EngineInfo> =
                if (status == TextToSpeech.SUCCESS) {
                    val e = try { probe?.engines } catch (e: Throwable) { null }
                    e ?: emptyList()
                } else {
                    emptyList()
                }
            // The probe is shut down before the per-engine probing starts.
            try { probe?.shutdown() } catch (e: Throwable) {}

            if (found.isEmpty()) {
                engines = emptyList()
                scanning = false
            } else {
                probeAll(found)
            }
        }
    }

    private fun probeAll(found: List<TextToSpeech.EngineInfo>) {
        val result = Collections.synchronizedList(mutableListOf<EngineOption>())
        // Counts down once per engine callback, and only the last one publishes. With three
        // engines, the third decrement reaches 0 and sorts the list; if a callback never fires,
        // scanning stays true.
        val remaining = AtomicInteger(found.size)
        found.forEach { info ->
            val pkg = info.name
            val label = info.label ?: pkg
            // Bind each engine only long enough to read language support, then drop it.
            var tts: TextToSpeech? = null
            tts = TextToSpeech(context.applicationContext, { status ->
                var code = -99
                if (status == TextToSpeech.SUCCESS) {
                    val r = try { tts?.isLanguageAvailable(Locale.US) } catch (e: Throwable) { null }
                    if (r != null) code = r
                }
                // isLanguageAvailable returns non-negative codes for supported locales and
                // negative ones for missing data or no support.
                result.add(EngineOption(pkg, label, code >= 0))
                try { tts?.shutdown() } catch (e: Throwable) {}
                if (remaining.decrementAndGet() == 0) {
                    // Available engines sort first, then by label, so [B unavailable, A available,
                    // C available] becomes A, C, B.
                    engines = result.sortedWith(
                        compareByDescending<EngineOption> { it.available }.thenBy { it.label }
                    )
                    scanning = false
                }
            }, pkg)
        }
    }

    /** User picks an engine; this becomes the active TTS engine. */
    fun select(packageName: String) {
        // apply writes asynchronously, and init reads this key on the next construction.
        prefs.edit().putString(KEY_ENGINE, packageName).apply()
        selectedPackage = packageName
        bind(packageName)
    }

    private fun bind(packageName: String?) {
        // The old engine is shut down and the flags are reset, so speak stays silent until the new
        // engine's onInit runs.
        try { engine?.shutdown() } catch (e: Throwable) {}
        engine = null
        ready = false
        missingVoice = false
        // A null or blank package binds the system default engine.
        engine = if (packageName.isNullOrBlank()) {
            TextToSpeech(context.applicationContext) { status -> onInit(status) }
        } else {
            TextToSpeech(context.applicationContext, { status -> onInit(status) }, packageName)
        }
        // If the callback never fires, ready stays false and no TTS is produced.
    }

    private fun onInit(status: Int) {
        // A failed init leaves ready false and flags missingVoice.
        if (status != TextToSpeech.SUCCESS) { missingVoice = true; return }
        // Record exactly what engine actually bound, for the diagnostic row.
        defaultEngineName = try { engine?.defaultEngine } catch (e: Throwable) { null }
        val lang = try {
            engine?.setLanguage(Locale.US)
        } catch (e: Throwable) { null }
        // null covers both a missing engine and a thrown setLanguage.
        when (lang) {
            TextToSpeech.LANG_MISSING_DATA, TextToSpeech.LANG_NOT_SUPPORTED, null -> {
                missingVoice = true
            }
            else -> ready = true
        }
    }

    fun speak(text: String) {
        val file = audioPack.fileFor(text)
        // A local file wins even when TTS is ready, and the early return keeps both from sounding.
        if (file != null) { playFile(file); return }
        if (!ready) return
        val t = engine ?: return
        t.setSpeechRate(0.92f)
        // QUEUE_FLUSH drops any pending utterance so a new word interrupts the last.
        t.speak(text, TextToSpeech.QUEUE_FLUSH, null, "wordflow")
    }

    private fun attributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * Play a local audio-pack file. Primary strategy is setDataSource(absolutePath); if that fails,
     * fall back to a streamed file descriptor. Every step is wrapped so a bad file
     * degrades to "no audio" instead of crashing the app, and the failure reason is
     * recorded in lastError for diagnosis.
     */
    private fun playFile(file: File) {
        lastError = null
        // The first attempt plays by path, and any throw moves on to the descriptor fallback.
        try {
            player?.release()
            stream?.close(); stream = null
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(attributes())
            mp.setDataSource(file.absolutePath)
            mp.prepare()
            mp.start()
        } catch (e: Throwable) {
            try {
                player?.release()
                val fis = FileInputStream(file)
                stream = fis
                val mp = MediaPlayer()
                player = mp
                mp.setAudioAttributes(attributes())
                mp.setDataSource(fis.fd)
                mp.prepare()
                mp.start()
            } catch (e2: Throwable) {
                // Only the fallback's error is recorded, with a fixed text when the exception has
                // no message.
                lastError = "${e2.javaClass.simpleName}: ${e2.message ?: "播放失败"}"
            }
        }
    }

    fun shutdown() {
        // stop halts current speech before the engine is released.
        try { engine?.stop() } catch (e: Throwable) {}
        try { engine?.shutdown() } catch (e: Throwable) {}
        engine = null
        try { player?.release() } catch (e: Throwable) {}
        player = null
        try { stream?.close() } catch (e: Throwable) {}
        stream = null
    }

    private companion object { const val KEY_ENGINE = "tts_engine" }
}
