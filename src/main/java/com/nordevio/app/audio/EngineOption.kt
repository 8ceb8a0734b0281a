/*
 * Describes one installed text-to-speech engine and whether it supports US English.
 */
package com.nordevio.app.audio

data class EngineOption(
    val packageName: String,
    val label: String,
    val available: Boolean
)
