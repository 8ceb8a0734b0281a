/*
 * Stand-in for the phone's text-to-speech engines (Robolectric shadow): the engines in ENGINES
 * bind and call onInit(SUCCESS) on the main looper, as a bound engine service does on a phone,
 * answer for the languages each one has, and log to the phone what they speak.
 */
package com.nordevio.device

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTextToSpeech

@Implements(TextToSpeech::class)
class DeviceTts : ShadowTextToSpeech() {
    private var engine = ENGINES.keys.first()

    @Implementation
    override fun __constructor__(
        context: Context?,
        listener: TextToSpeech.OnInitListener?,
        engine: String?,
        packageName: String?,
        useFallback: Boolean,
    ) {
        super.__constructor__(context, listener, engine, packageName, useFallback)
        if (engine in ENGINES) this.engine = engine!!
        Handler(Looper.getMainLooper()).post { listener?.onInit(TextToSpeech.SUCCESS) }
    }

    @Implementation
    override fun isLanguageAvailable(locale: Locale): Int =
        if (ENGINES.getValue(engine).second.any { it.language == locale.language && it.country == locale.country }) {
            TextToSpeech.LANG_COUNTRY_AVAILABLE
        } else {
            TextToSpeech.LANG_NOT_SUPPORTED
        }

    @Implementation
    override fun setLanguage(locale: Locale): Int = isLanguageAvailable(locale)

    @Implementation
    override fun speak(text: CharSequence?, queueMode: Int, params: Bundle?, utteranceId: String?): Int {
        Phone.log += "TTS $engine spoke: $text"
        return super.speak(text, queueMode, params, utteranceId)
    }

    companion object {
        /** The installed engines: package to label and the locales each speaks; the first is the default. */
        val ENGINES = linkedMapOf(
            "com.device.tts.english" to ("Device English TTS" to listOf(Locale.US, Locale.UK)),
            "com.device.tts.chinese" to ("Device Chinese TTS" to listOf(Locale.CHINA)),
        )
    }
}
