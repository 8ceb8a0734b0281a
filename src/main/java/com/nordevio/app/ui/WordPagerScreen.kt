/*
 * Shows one word card at a time in a horizontal pager, with a top row that swaps the pager for a
 * list, search or voice panel, and keeps all screen state in remembered Compose state. On first
 * composition a startup effect loads the stored records, mastered ids and favourites, then opens
 * the stored or first installed word list. openList fills the queue with the last-seen word
 * followed by a weighted batch from buildBatch. A snapshotFlow collector reacts whenever the
 * current page or the word on it changes, refreshing the clock, calling advanceWordQueue and
 * saving the records. Panels report back through callbacks that open a list, insert a search hit
 * after the current card, or bump audioPackChanges so cards and the voice panel re-read the audio
 * pack.
 */
package com.nordevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevio.app.audio.Speaker
import com.nordevio.app.data.VoicePack
import com.nordevio.app.data.VoicePackStore
import com.nordevio.app.data.VoicePacks
import com.nordevio.app.data.Word
import com.nordevio.app.data.WordList
import com.nordevio.app.data.WordListStore
import com.nordevio.app.study.SeenRecord
import com.nordevio.app.study.StudyStore
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * 主屏：顶栏（词表 · 搜索 · 语音 · 主题）+ 单词卡翻页器；面板打开时替换翻页器。
 */
@Composable
fun WordPagerScreen(isDark: Boolean, onToggleTheme: () -> Unit) {
    val context = LocalContext.current
    val wf = LocalWf.current
    val scope = rememberCoroutineScope()
    // The stores and the speaker are built once by remember and reused across recompositions. The
    // DisposableEffect keyed on the speaker disposes SpeakerDisposable's result when the screen
    // leaves composition.
    val listStore = remember { WordListStore(context) }
    val studyStore = remember { StudyStore(context) }
    val voicePackStore = remember { VoicePackStore(context) }
    val speaker = remember { Speaker(context) }
    DisposableEffect(speaker) { SpeakerDisposable(speaker) }

    // listId, allWords, queue and now are kept as state objects rather than delegated vars because
    // buildBatch and advanceWordQueue take the objects themselves and read or replace their
    // values.
    val listId = remember { mutableStateOf("") }
    val allWords = remember { mutableStateOf<List<Word>>(emptyList()) }
    val queue = remember { mutableStateOf<List<Word>>(emptyList()) }
    val records = remember { mutableStateMapOf<String, SeenRecord>() }
    val mastered = remember { mutableStateMapOf<String, Boolean>() }
    var favorites by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The clock is sampled here and refreshed only by openList and the page collector, so weights
    // use the time of the last open or page change, not the recomposition time.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The page count reads queue.value.size, so replacing the queue also changes how many pages
    // the pager has.
    val pagerState = rememberPagerState { queue.value.size }
    // null = 翻页器；"lists" / "search" / "voice" = 对应面板
    var panel by remember { mutableStateOf<String?>(null) }
    // 音频包每次下载或清除后加一，语音面板和卡片据此重读磁盘
    var audioPackChanges by remember { mutableIntStateOf(0) }

    // 切到某词表：上次看到的词排第一，其后是新抽的一批
    suspend fun openList(id: String) {
        // allWords and now must be set before buildBatch runs, because it reads both to pick the
        // pool and compute the weights.
        listId.value = id
        allWords.value = listStore.loadWords(id)
        now.longValue = System.currentTimeMillis()
        val lastId = listStore.lastWordId(id)
        // This list is empty when the stored id is null or not in the list, and then the queue is
        // only the batch. With "candid" stored, the queue is candid followed by up to 40 drawn
        // words, with candid removed if it was drawn.
        val last = allWords.value.filter { it.id == lastId }
        queue.value = last + buildBatch(allWords, mastered, records, now, 40).filter { it.id != lastId }
        pagerState.scrollToPage(0)
    }

    // Unit-keyed, so this runs once. Records and mastered ids load before openList because
    // buildBatch reads them for weights and exclusion, and ensureBundled runs before installed()
    // so the bundled list can be chosen.
    LaunchedEffect(Unit) {
        records.putAll(studyStore.loadRecords())
        studyStore.loadMastered().forEach { mastered[it] = true }
        favorites = studyStore.loadFavorites()
        listStore.ensureBundled(context)
        val lists = listStore.installed()
        // The stored selection wins only if that list is still installed; otherwise the first
        // installed list is used. With no lists, nothing opens and the empty-queue placeholder
        // shows.
        val id = lists.firstOrNull { it.id == listStore.selectedId() }?.id ?: lists.firstOrNull()?.id
        if (id != null) openList(id)
    }

    // A page whose word changes (a swipe, or a new queue) becomes current.
    LaunchedEffect(pagerState) {
        // Pairing the page with its word id makes distinctUntilChanged pass both swipes and queue
        // changes that put a different word on the same page. collectLatest cancels a run that is
        // still suspended when the next change arrives.
        snapshotFlow { pagerState.currentPage to queue.value.getOrNull(pagerState.currentPage)?.id }
            .distinctUntilChanged()
            .collectLatest { (page, _) ->
                now.longValue = System.currentTimeMillis()
                advanceWordQueue(page, listStore, records, queue, listId, allWords, mastered, now)
                // toMap hands the save a fixed copy while records keeps changing on later pages.
                saveRecords(studyStore, records.toMap())
            }
    }

    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Tapping the open panel's pill closes it back to the pager; tapping another pill
            // switches straight to that panel.
            PillButton("词表", panel == "lists") { panel = if (panel == "lists") null else "lists" }
            PillButton("搜索", panel == "search") { panel = if (panel == "search") null else "search" }
            PillButton("语音", panel == "voice") { panel = if (panel == "voice") null else "voice" }
            Spacer(Modifier.weight(1f))
            PillButton(if (isDark) "浅色" else "深色", false) { onToggleTheme() }
        }
        Spacer(Modifier.height(12.dp))
        // weight(1f) gives whichever panel or pager is shown all the height left under the top
        // row.
        val modifier = Modifier.weight(1f).fillMaxWidth()
        // The lists callbacks launch openList in this screen's scope, not the panel's, because
        // setting panel to null removes ListsPanel and would cancel a coroutine started from its
        // own scope.
        when (panel) {
            "lists" -> ListsPanel(listStore, listId.value, modifier, onOpen = { id ->
                listStore.select(id)
                panel = null
                scope.launch { openList(id) }
            }, onEmpty = {
                listId.value = ""
                allWords.value = emptyList()
                queue.value = emptyList()
            })
            "search" -> SearchPanel(listStore, listId.value, modifier) { word ->
                // 命中的词插到当前词之后，翻页器移过去
                val at = (pagerState.currentPage + 1).coerceAtMost(queue.value.size)
                // Example: on page 3 of 10 cards, at is 4 and the hit becomes the fifth card. With
                // an empty queue, at is clamped to 0. The hit is not removed from elsewhere in the
                // queue.
                queue.value = queue.value.take(at) + word + queue.value.drop(at)
                panel = null
                // requestScrollToPage works from this non-suspending callback, and the page
                // collector then treats the inserted word as current.
                pagerState.requestScrollToPage(at)
            }
            "voice" -> VoicePanel(speaker, voicePackStore, audioPackChanges, modifier) { audioPackChanges++ }
            else -> if (queue.value.isEmpty()) {
                Box(modifier, contentAlignment = Alignment.Center) {
                    Text("暂无单词", color = wf.textSoft, fontSize = 14.sp)
                }
            } else {
                HorizontalPager(state = pagerState, modifier = modifier, pageSpacing = 12.dp) { page ->
                    val word = queue.value[page]
                    // Keyed on the word id, so a page slot that now holds a different word starts
                    // collapsed.
                    var expanded by remember(word.id) { mutableStateOf(false) }
                    // Re-checked only when the word or audioPackChanges changes, so a download or
                    // clear refreshes the card without asking the speaker on every recomposition.
                    val hasAudio = remember(word.id, audioPackChanges) { speaker.hasLocalAudio(word.spelling) }
                    // The favourite toggle captures the new set in ids before launching, so the
                    // save writes this tap's result. The mastered toggle turns an absent or false
                    // entry into true, then saves only the ids mapped to true.
                    WordCard(
                        word = word,
                        record = records[word.id],
                        expanded = expanded,
                        voiceMissing = speaker.missingVoice,
                        favorite = word.id in favorites,
                        mastered = mastered[word.id] == true,
                        hasAudio = hasAudio,
                        playError = speaker.lastError,
                        onToggle = { expanded = !expanded },
                        onSpeak = { speaker.speak(word.spelling) },
                        onToggleFavorite = {
                            favorites = if (word.id in favorites) favorites - word.id else favorites + word.id
                            val ids = favorites
                            scope.launch { saveFavorites(studyStore, ids) }
                        },
                        onToggleMastered = {
                            mastered[word.id] = mastered[word.id] != true
                            val ids = mastered.filterValues { it }.keys
                            scope.launch { saveMastered(studyStore, ids) }
                        },
                    )
                }
            }
        }
    }
}

/** 词表面板：已装词表（点选切换、删除）+ 粘贴 JSON 导入。 */
@Composable
private fun ListsPanel(
    listStore: WordListStore,
    currentId: String,
    modifier: Modifier,
    onOpen: (String) -> Unit,
    onEmpty: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    var lists by remember { mutableStateOf<List<WordList>>(emptyList()) }
    var raw by remember { mutableStateOf("") }
    var message by remember { mutableStateOf<String?>(null) }
    // Loaded once when the panel opens; delete and import re-read the list afterwards.
    LaunchedEffect(Unit) { lists = listStore.installed() }

    PanelColumn(modifier) {
        lists.forEach { list ->
            PanelRow(
                title = (if (list.id == currentId) "✓ " else "") + list.name,
                detail = "${list.wordCount} 词",
                onClick = { onOpen(list.id) },
            ) {
                PillButton("删除", false) {
                    scope.launch {
                        // When the deleted list was the current one, the let returns Unit after
                        // onOpen, so onEmpty runs only when no list remains.
                        listStore.remove(list.id)
                        lists = listStore.installed()
                        // 删掉当前词表时换到剩下的第一个
                        if (list.id == currentId) lists.firstOrNull()?.let { onOpen(it.id) } ?: onEmpty()
                    }
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        TextField(value = raw, onValueChange = { raw = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("粘贴 JSON 词表") })
        Spacer(Modifier.height(8.dp))
        PillButton("导入", false) {
            scope.launch {
                // install throws on bad JSON, and its message becomes the panel note. raw is
                // cleared only on success, so a failed paste stays editable.
                message = try {
                    val list = listStore.install(raw)
                    raw = ""
                    lists = listStore.installed()
                    "已导入 ${list.name}"
                } catch (e: Exception) {
                    "导入失败：${e.message}"
                }
            }
        }
        message?.let { PanelNote(it) }
    }
}

/** 搜索面板：多词 OR 搜索当前词表，点命中项跳过去。 */
@Composable
private fun SearchPanel(listStore: WordListStore, listId: String, modifier: Modifier, onPick: (Word) -> Unit) {
    var query by remember { mutableStateOf("") }
    var hits by remember { mutableStateOf<List<Word>>(emptyList()) }
    // Keyed on the query, so each keystroke restarts the search and cancels one that is still
    // suspended.
    LaunchedEffect(query) { hits = listStore.search(listId, query) }

    PanelColumn(modifier) {
        TextField(value = query, onValueChange = { query = it }, modifier = Modifier.fillMaxWidth(), placeholder = { Text("搜索单词或释义") })
        Spacer(Modifier.height(8.dp))
        hits.forEach { word ->
            PanelRow(
                title = word.spelling,
                detail = word.senses.joinToString("  ") { s -> s.pos + " " + s.glosses.joinToString("；") { it.text } },
                onClick = { onPick(word) },
            )
        }
    }
}

/** 语音面板：TTS 引擎扫描与选择 · 离线音频包 · 语音包。 */
@Composable
private fun VoicePanel(
    speaker: Speaker,
    voicePackStore: VoicePackStore,
    audioPackChanges: Int,
    modifier: Modifier,
    onPackChanged: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val audioPack = speaker.audioPack
    // The count and byte total are recomputed only when onPackChanged bumps audioPackChanges after
    // a download or clear.
    val audioCount = remember(audioPackChanges) { audioPack.installedCount() }
    val audioBytes = remember(audioPackChanges) { audioPack.installedBytes() }
    var packStatus by remember { mutableStateOf<String?>(null) }
    var packs by remember { mutableStateOf(VoicePacks.builtIn + voicePackStore.installed()) }
    var selectedPack by remember { mutableStateOf(voicePackStore.selectedId()) }

    PanelColumn(modifier) {
        PanelNote("TTS 引擎：${speaker.defaultEngineName ?: "未连接"}")
        speaker.lastError?.let { PanelNote("错误：$it") }
        PillButton(if (speaker.scanning) "扫描中…" else "扫描引擎", speaker.scanning) { speaker.scanEngines() }
        speaker.engines.forEach { engine ->
            PanelRow(
                title = (if (engine.packageName == speaker.selectedPackage) "✓ " else "") + engine.label,
                detail = if (engine.available) "支持美式英语" else "不支持美式英语",
                onClick = { speaker.select(engine.packageName) },
            )
        }

        Spacer(Modifier.height(16.dp))
        // Integer division: 2048 bytes show as 2 KB, and anything under 1024 bytes shows as 0 KB.
        PanelNote("音频包：$audioCount 个音频，${audioBytes / 1024} KB")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PillButton("下载音频包", false) {
                scope.launch {
                    // The status moves from connecting to the percentages reported by the progress
                    // callback, then to the try's result. onPackChanged runs after both success
                    // and failure, so the counts refresh either way.
                    packStatus = "连接中…"
                    packStatus = try {
                        val info = audioPack.fetchInfo()
                        audioPack.downloadAndInstall(info) { pct -> packStatus = "下载中 $pct%" }
                        voicePackStore.add(
                            VoicePack(id = "audio-pack", name = "人声音频包", note = "${info.wordCount} 个词的离线发音", version = info.version)
                        )
                        packs = VoicePacks.builtIn + voicePackStore.installed()
                        "下载完成"
                    } catch (e: Exception) {
                        "下载失败：${e.message}"
                    }
                    onPackChanged()
                }
            }
            PillButton("清除音频包", false) {
                // Clearing runs directly in the click handler, without a coroutine.
                audioPack.clear()
                packStatus = null
                onPackChanged()
            }
        }
        packStatus?.let { PanelNote(it) }

        Spacer(Modifier.height(16.dp))
        // The choice is written to the store and mirrored in selectedPack, so the check mark moves
        // without re-reading the store.
        packs.forEach { pack ->
            PanelRow(
                title = (if (pack.id == selectedPack) "✓ " else "") + pack.name,
                detail = pack.note,
                onClick = {
                    voicePackStore.select(pack.id)
                    selectedPack = pack.id
                },
            )
        }
    }
}

@Composable
private fun PanelColumn(modifier: Modifier, content: @Composable () -> Unit) {
    // Scrolling lets long lists of lists, hits or engines fit inside the weighted height the
    // caller passes in.
    Column(
        modifier = modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) { content() }
}

@Composable
private fun PanelRow(title: String, detail: String, onClick: () -> Unit, action: @Composable () -> Unit = {}) {
    val wf = LocalWf.current
    // The whole row handles the click, and the action slot sits after the weighted text column, so
    // its buttons stay at the right edge.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = wf.text, fontSize = 16.sp)
            Text(detail, color = wf.textSoft, fontSize = 12.sp)
        }
        action()
    }
}

@Composable
private fun PanelNote(text: String) {
    Text(text, color = LocalWf.current.textSoft, fontSize = 13.sp)
}
