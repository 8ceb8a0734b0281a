/*
 * Drives the main screen under Robolectric through Phone.use: act sends commands such as tap,
 * type, swipe, wait, restart and shot, texts() reads the visible text, and events() reads recorded
 * device events. TTS goes through the DeviceTts shadow. Several tests store "candid" as the last
 * word before launching, so the first card is known. A bare events() call discards what was
 * recorded so far, so the next assertion sees only the events of the action that follows.
 */
package com.nordevio.app

import com.nordevio.app.data.VoicePack
import com.nordevio.app.data.VoicePackStore
import com.nordevio.app.data.WordListStore
import com.nordevio.device.DownloadServer
import java.io.File
import javax.imageio.ImageIO
import com.nordevio.app.study.StudyStore
import com.nordevio.device.DeviceTts
import com.nordevio.device.Phone
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Jobs 1–7 of the main screen, on the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceTts::class])
class WordPagerScreenTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The word shown on the current card (the text after the seen count). */
    private fun Phone.spelling(): String = texts().let { it[it.indexOfFirst { t -> t == "未学" || t.startsWith("已看") } + 1] }

    @Test
    fun startImportsTheBundledListAndShowsTheLastWordFirst() {
        // Saved before launch so that openList puts candid on the first card.
        WordListStore(context).saveLastWord("core", "candid")
        Phone.use {
            assertEquals("core", runBlocking { WordListStore(context).installed() }.single().id)
            assertEquals("candid", spelling())
            assertTrue("未学" in texts())
        }
    }

    @Test
    fun themeToggleSwitchesColoursAndSystemBarIcons() = Phone.use {
        events()
        act("tap 深色")
        assertTrue("浅色" in texts())
        assertEquals(listOf("system bar icons: light (dark bars)"), events())
        act("shot target/dark.png")
        // The screenshot's pixel at (2, 2) must equal this ARGB value after switching to dark.
        assertEquals(0xFF191C22.toInt(), ImageIO.read(File("target/dark.png")).getRGB(2, 2))
    }

    @Test
    fun swipingMovesOnAndCountsTheWordAfterItsDwell() = Phone.use {
        val first = spelling()
        act("swipe left")
        val second = spelling()
        assertNotEquals(first, second)
        assertTrue("未学" in texts())
        // Right after the swipe the card still shows 未学; only after the 1300 ms wait do the count,
        // the stored record and the last-word id change.
        act("wait 1300")
        assertTrue("已看 1 次" in texts())
        assertEquals(1, StudyStore(context).loadRecords().getValue(second).count)
        assertEquals(second, WordListStore(context).lastWordId("core"))
    }

    @Test
    fun detailsExpandAndCollapse() {
        WordListStore(context).saveLastWord("core", "candid")
        Phone.use {
            act("tap 展开 拓展 · 例句")
            assertTrue("She was candid about her mistakes." in texts())
            act("tap 收起拓展")
            assertTrue("She was candid about her mistakes." !in texts())
        }
    }

    @Test
    fun pronounceSpeaksTheWordThroughTheBoundEngine() {
        WordListStore(context).saveLastWord("core", "candid")
        Phone.use {
            events()
            act("tap ▶ 发音")
            assertEquals(listOf("TTS com.device.tts.english spoke: candid"), events())
        }
    }

    @Test
    fun favouriteAndMasteredSurviveARestart() {
        WordListStore(context).saveLastWord("core", "candid")
        Phone.use {
            act("tap ☆")
            act("tap 熟")
            // The restart checks that favourite, mastered and last word are all read back from
            // storage.
            act("restart")
            assertEquals("candid", spelling())
            assertTrue("★" in texts())
            assertEquals(setOf("candid"), StudyStore(context).loadMastered())
            act("tap 熟")
            assertEquals(emptySet<String>(), StudyStore(context).loadMastered())
        }
    }

    @Test
    fun importSwitchToAndDeleteAWordList() = Phone.use {
        act("tap 词表")
        // Types a three-word list whose entries each have only an id and a spelling.
        act("""type {"id":"fruit","name":"A 水果","words":[""" +
            listOf("apple", "banana", "grape").joinToString(",") { """{"id":"$it","spelling":"$it"}""" } + "]}")
        act("tap 导入")
        assertTrue(texts().containsAll(listOf("已导入 A 水果", "A 水果", "3 词", "✓ 核心词汇")))
        act("tap A 水果")
        assertTrue(spelling() in setOf("apple", "banana", "grape"))
        act("tap 词表")
        // Deleting the open list switches back to core and closes the panel, which the visible ▶
        // 发音 card button confirms.
        act("tap 删除")
        assertEquals("core", WordListStore(context).selectedId())
        assertTrue("A 水果" !in texts())
        assertTrue("▶ 发音" in texts())
    }

    @Test
    fun aBrokenImportShowsItsErrorOnThePanel() = Phone.use {
        act("tap 词表")
        act("type {\"id\": 1")
        act("tap 导入")
        assertTrue(texts().toString(), texts().any { it.startsWith("导入失败：") })
    }

    @Test
    fun searchFindsEitherTermAndOpensTheHitNext() = Phone.use {
        act("tap 搜索")
        val blank = texts()
        act("type candid 勤奋")
        // Subtracting the blank panel's texts leaves the query echo and two hits: candid matches
        // by spelling, diligent by its 勤奋 gloss.
        assertEquals(listOf("[candid 勤奋]", "candid", "adj. 坦率的；直言的", "diligent", "adj. 勤奋的；用功的"), texts() - blank.toSet())
        act("tap diligent")
        assertEquals("diligent", spelling())
        // Swiping away and back shows that the hit was inserted into the queue, not just
        // displayed.
        act("swipe right")
        act("swipe left")
        assertEquals("diligent", spelling())
    }

    @Test
    fun scanAndPickATtsEngine() = Phone.use {
        act("tap 语音")
        act("tap 扫描引擎")
        assertTrue(texts().containsAll(listOf("Device English TTS", "支持美式英语", "Device Chinese TTS", "不支持美式英语")))
        act("tap Device Chinese TTS")
        assertTrue("✓ Device Chinese TTS" in texts())
        // Tapping 语音 again closes the panel, and the card then shows 无语音包.
        act("tap 语音")
        assertTrue("无语音包" in texts())
    }

    @Test
    fun downloadTheAudioPackPlayAWordFromItAndClearIt() {
        WordListStore(context).saveLastWord("core", "candid")
        val folder = File(context.cacheDir, "voices").apply { mkdirs() }
        // A single 2048-byte file, which the panel should report as 1 audio of 2 KB.
        File(folder, "candid.m4a").writeBytes(ByteArray(2048))
        DownloadServer().use { server ->
            server.serveFolder(folder)
            Phone.use {
                act("tap 语音")
                act("tap 下载音频包")
                // The download runs in a coroutine, so this polls with 200 ms waits until the
                // status reads 下载完成.
                repeatUntil("wait 200") { "下载完成" in it }
                assertTrue(texts().containsAll(listOf("下载完成", "音频包：1 个音频，2 KB", "人声音频包", "1 个词的离线发音")))
                act("tap 语音")
                events()
                act("tap ▶ 发音")
                // With the pack installed, pronunciation plays the file under files/audio/c/
                // through MediaPlayer instead of the TTS engine.
                assertTrue(events().single().matches(Regex("MediaPlayer plays .*/files/audio/c/candid.m4a")))
                act("tap 语音")
                act("tap 清除音频包")
                assertTrue("音频包：0 个音频，0 KB" in texts())
            }
        }
    }

    @Test
    fun aDownloadWithNoServerShowsTheError() = Phone.use {
        act("tap 语音")
        act("tap 下载音频包")
        // No DownloadServer is started here, so fetching the pack info fails.
        repeatUntil("wait 200") { t -> t.any { it.startsWith("下载失败：") } }
        assertTrue(texts().toString(), texts().any { it.startsWith("下载失败：") })
    }

    @Test
    fun pickAVoicePack() {
        // Added before launch; the built-in 系统 TTS stays selected until the tap.
        VoicePackStore(context).add(VoicePack("second", "第二语音包", "备用"))
        Phone.use {
            act("tap 语音")
            assertTrue(texts().containsAll(listOf("✓ 系统 TTS", "第二语音包")))
            act("tap 第二语音包")
            assertTrue(texts().containsAll(listOf("系统 TTS", "✓ 第二语音包")))
            assertEquals("second", VoicePackStore(context).selectedId())
        }
    }
}
