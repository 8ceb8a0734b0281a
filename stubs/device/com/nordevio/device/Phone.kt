/*
 * Stand-in for the phone: launches MainActivity as the launcher would (Robolectric builds it),
 * shows the content its setContent received at a phone's size (411 x 891 dp), takes a user's
 * actions, and plays the device's part: TTS engines (DeviceTts), media playback of local files,
 * and, given a folder of audio files, the download server. It prints the screen's texts and what
 * the device did after each action.
 */
package com.nordevio.device

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import com.nordevio.app.MainActivity
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import javax.imageio.ImageIO
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.util.ReflectionHelpers

@OptIn(ExperimentalTestApi::class)
class Phone private constructor(private val ui: ComposeUiTest) {
    private var controller: ActivityController<MainActivity>? = null
    private val app = mutableStateOf<(@Composable () -> Unit)?>(null)
    private val players = ArrayList<ShadowMediaPlayer>()
    private var bars: String? = null
    private val passing = LinkedHashSet<String>()

    val activity: MainActivity get() = controller!!.get()

    /** What the device did since the last call: speech, playback, system-bar appearance. */
    fun events(): List<String> {
        players.filter { it.state == ShadowMediaPlayer.State.STARTED }.forEach {
            log += "MediaPlayer plays " + ReflectionHelpers.getField<String>(it.dataSource, "dataSource")
        }
        players.clear()
        val flags = activity.window.insetsController!!.systemBarsAppearance
        val now = "system bar icons: " + if (flags != 0) "dark (light bars)" else "light (dark bars)"
        if (now != bars) log += now
        bars = now
        return log.toList().also { log.clear() }
    }

    /** Every text shown on the screen, in layout order. */
    fun texts(): List<String> {
        val out = ArrayList<String>()
        val screen = ui.onRoot().fetchSemanticsNode().boundsInRoot
        fun walk(node: SemanticsNode) {
            // nodes composed off the screen (a pager's pinned page, content scrolled away) are not shown
            if (!node.boundsInRoot.overlaps(screen)) return
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[$it]" }
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            node.children.forEach(::walk)
        }
        walk(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }

    fun act(action: String) {
        val verb = action.substringBefore(' ')
        val arg = action.substringAfter(' ', "")
        when (verb) {
            "tap" -> {
                val exact = ui.onAllNodes(hasText(arg) and !hasSetTextAction())
                val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else ui.onAllNodes(hasText(arg, substring = true) and !hasSetTextAction())
                // the first one on the screen, else the first one a scroll reaches
                val screen = ui.onRoot().fetchSemanticsNode().boundsInRoot
                val found = nodes.fetchSemanticsNodes()
                if (found.isEmpty()) {
                    log += "nothing to tap: no \"$arg\" on the screen"
                } else {
                    val node = nodes[found.indexOfFirst { it.boundsInRoot.overlaps(screen) }.coerceAtLeast(0)]
                    runCatching { node.performScrollTo() }
                    node.performClick()
                }
            }
            "swipe" -> ui.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performTouchInput { if (arg == "right") swipeRight() else swipeLeft() }
            "type" -> ui.onAllNodes(hasSetTextAction()).onFirst().performTextInput(arg)
            "wait" -> {
                Thread.sleep(arg.toLong())
                ui.mainClock.advanceTimeBy(arg.toLong())
            }
            "shot" -> ImageIO.write(ui.onRoot().captureToImage().toAwtImage(), "png", File(arg))
            "restart" -> {
                app.value = null
                settle()
                controller!!.pause().stop().destroy()
                launch()
            }
            else -> error("unknown action: $action")
        }
        settle()
    }

    /** Runs the looper and the UI until the screen stops changing (background work included). */
    fun settle() {
        var last: List<String>? = null
        var still = 0
        val end = System.currentTimeMillis() + 15_000
        while (still < 8 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            ui.waitForIdle()
            val now = texts()
            passing += now
            still = if (now == last) still + 1 else 0
            last = now
            Thread.sleep(50)
        }
    }

    /** Acts out [action] until [done] holds for the screen's texts, for at most [seconds]. */
    fun repeatUntil(action: String, seconds: Int = 20, done: (List<String>) -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done(texts()) && System.currentTimeMillis() < end) act(action)
    }

    fun print(title: String) {
        println("== $title")
        val now = texts()
        now.forEach { println("   $it") }
        (passing - now.toSet()).forEach { println("   ~ $it (shown meanwhile)") }
        passing.clear()
        events().forEach { println("   * $it") }
    }

    private fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.value = activity.content
        settle()
    }

    companion object {
        /** What the device did (speech, playback, system-bar appearance), until events() reads it. */
        val log = ArrayList<String>()

        /**
         * Powers the phone on, installs its engines, opens the app and hands it to [block]. The UI's
         * coroutines resume on the UI thread, as on a phone, also after work on another dispatcher.
         */
        fun use(block: Phone.() -> Unit) = runDesktopComposeUiTest(width = 411, height = 891, effectContext = StandardTestDispatcher()) {
            val context = RuntimeEnvironment.getApplication()
            val packages = shadowOf(context.packageManager)
            DeviceTts.ENGINES.entries.forEachIndexed { i, (pkg, engine) ->
                packages.addResolveInfoForIntent(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), ResolveInfo().apply {
                    priority = 10 - i
                    serviceInfo = ServiceInfo().apply {
                        packageName = pkg
                        name = "$pkg.EngineService"
                        nonLocalizedLabel = engine.first
                        applicationInfo = ApplicationInfo().apply { packageName = pkg; flags = ApplicationInfo.FLAG_SYSTEM }
                    }
                })
            }
            ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
            log.clear()
            val phone = Phone(this)
            ShadowMediaPlayer.setCreateListener { _, shadow -> phone.players += shadow }
            setContent { phone.app.value?.let { content -> key(content) { content() } } }
            phone.launch()
            phone.block()
            phone.app.value = null
            phone.settle()
        }
    }
}
