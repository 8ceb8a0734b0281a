/*
 * Lets a Compose disposable effect shut the wrapped speaker down on dispose.
 */
package com.nordevio.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.nordevio.app.audio.Speaker

class SpeakerDisposable(
  private val speaker: Speaker,
) : DisposableEffectResult {
  override fun dispose() {
    speaker.shutdown()
  }
}
