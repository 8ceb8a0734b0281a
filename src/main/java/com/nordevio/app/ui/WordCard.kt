/*
 * Renders one vocabulary word as a scrollable card with Jetpack Compose. The card shows a header
 * row (tag, favorite and mastered pills, seen counter), then the spelling, the phonetic with a
 * speak button, an optional playback error, a divider and the senses. Apart from scroll position
 * the card keeps no state: expanded, favorite, mastered and the audio flags come from the caller,
 * and every tap goes back through a callback so the caller decides the new state. Detail sections
 * render only while expanded is true. The toggle button appears only if at least one section has
 * content. Small private composables draw the repeated rows, labels and pills, and buildGloss
 * turns a sense's gloss list into styled text.
 */
package com.nordevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nordevio.app.data.CollocItem
import com.nordevio.app.data.Gloss
import com.nordevio.app.data.LexItem
import com.nordevio.app.data.Word
import com.nordevio.app.study.SeenRecord

/**
 * Used for both clip and border so the fill and the outline follow the same 10dp corners.
 */
private val CardShape = RoundedCornerShape(10.dp)
/**
 * Tighter corner radius used only by Badge for the tag chip.
 */
private val BadgeShape = RoundedCornerShape(5.dp)

/**
 * 单词卡。
 * 从上到下：标签·收藏/掌握·已看计 → 词条 → 音标·发音 → 分隔线 → 义项(粗体关键词) →
 * [展开] 词形变化 · 近义词 · 反义词 · 搭配 · 例句。
 */
@Composable
fun WordCard(
    word: Word,
    record: SeenRecord?,
    expanded: Boolean,
    voiceMissing: Boolean,
    favorite: Boolean,
    mastered: Boolean,
    hasAudio: Boolean,
    playError: String?,
    onToggle: () -> Unit,
    onSpeak: () -> Unit,
    onToggleFavorite: () -> Unit,
    onToggleMastered: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Every color on the card is read from wf, so the card follows whatever value LocalWf provides
    // at this point in the tree.
    val wf = LocalWf.current
    // The remembered state keeps the scroll offset across recompositions, so toggling expanded or
    // favorite does not jump the card back to the top.
    val scroll = rememberScrollState() // 内容溢出时在卡内滚动
    // Modifier order matters here: clip comes before background and border so the fill is rounded,
    // and padding follows verticalScroll so the padding scrolls along with the content instead of
    // staying pinned to the card edge.
    Column(
        modifier = modifier
            .fillMaxSize()
            .clip(CardShape)
            .background(wf.card)
            .border(1.dp, wf.line, CardShape)
            .verticalScroll(scroll)
            .padding(horizontal = 22.dp, vertical = 24.dp),
    ) {
        // 标签 + 收藏/掌握 + 已看计
        Row(verticalAlignment = Alignment.CenterVertically) {
            Badge(word.tag, wf.codeBg, wf.textSoft)
            // The weighted spacer takes all leftover width, which keeps the badge at the left and
            // pushes the pills and counter to the right edge.
            Spacer(Modifier.weight(1f))
            // 收藏 / 掌握：用字符 ☆★熟 的胶囊按钮
            PillButton(if (favorite) "★" else "☆", favorite) { onToggleFavorite() }
            Spacer(Modifier.width(6.dp))
            // The mastered pill keeps the same label in both states and only PillButton's colors
            // show the change; the favorite pill also swaps between ☆ and ★.
            PillButton("熟", mastered) { onToggleMastered() }
            Spacer(Modifier.width(10.dp))
            // A null record is shown as 未学; otherwise the count is inserted, so a count of 3 gives
            // 已看 3 次.
            Text(
                text = if (record == null) "未学" else "已看 ${record.count} 次",
                color = wf.textSoft,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(16.dp))

        Text(
            text = word.spelling,
            color = wf.text,
            fontSize = 34.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.4.sp,
        )

        Spacer(Modifier.height(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = word.phonetic,
                color = wf.textSoft,
                fontSize = 14.sp,
                fontFamily = FontFamily.Monospace,
            )
            Spacer(Modifier.width(12.dp))
            // A 999dp radius turns the box into a full pill at any height, and clip comes before
            // clickable so the press ripple stays inside the pill.
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(wf.badgeBg)
                    .clickable { onSpeak() }
                    .padding(horizontal = 12.dp, vertical = 6.dp),
            ) {
                // 无语音包 appears only when hasAudio is false and voiceMissing is true together;
                // every other combination shows ▶ 发音, and the tap calls onSpeak in either case.
                Text(
                    text = if (!hasAudio && voiceMissing) "无语音包" else "▶ 发音",
                    color = wf.accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }

        // The spacer sits inside the branch, so a null playError leaves no empty gap under the
        // phonetic row.
        if (playError != null) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = "播放失败：$playError",
                color = wf.accent,
                fontSize = 11.sp,
                lineHeight = 16.sp,
            )
        }

        Spacer(Modifier.height(18.dp))
        // A 1dp-tall full-width box filled with wf.line draws the divider between the header and
        // the senses.
        Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(wf.line))
        Spacer(Modifier.height(18.dp))

        // 义项：每个词性一行，strong 的释义加粗变主色
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Each sense gets one row. The 6dp top padding nudges the smaller 13sp part-of-speech
            // label down toward the first line of the taller 17sp gloss text with its 30sp line
            // height.
            word.senses.forEach { sense ->
                Row(verticalAlignment = Alignment.Top) {
                    // 词性用主题强调色
                    Text(
                        text = sense.pos,
                        modifier = Modifier.padding(top = 6.dp),
                        color = wf.accent,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(Modifier.width(6.dp))
                    // weight(1f) gives the gloss the remaining width so long gloss chains wrap
                    // inside the row instead of overflowing it.
                    Text(
                        text = buildGloss(sense.glosses, wf.accent),
                        modifier = Modifier.weight(1f),
                        color = wf.text,
                        fontSize = 17.sp,
                        lineHeight = 30.sp,
                    )
                }
            }
        }

        // 可展开区：仅在展开时显示
        val hasDetails = word.forms.isNotEmpty() || word.synonyms.isNotEmpty() ||
            word.antonyms.isNotEmpty() || word.collocations.isNotEmpty() || word.example.isNotBlank()
        // hasDetails is computed whatever the value of expanded, so the toggle stays visible while
        // collapsed. The example counts only when it is not blank, so an example made only of
        // spaces adds neither a section nor the toggle.
        if (expanded) {
            // 词形变化
            if (word.forms.isNotEmpty()) {
                // The first section uses a 22dp gap to set it off from the senses; later sections
                // use 16dp.
                Spacer(Modifier.height(22.dp))
                SectionLabel("词形变化")
                // Forms, synonyms and antonyms share LexRow; collocations use CollocRow, which
                // shows phrase and zh without a part-of-speech label.
                word.forms.forEach { LexRow(it) }
            }
            // 近义词 / 反义词 / 常见搭配
            if (word.synonyms.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                SectionLabel("近义词")
                word.synonyms.forEach { LexRow(it) }
            }
            if (word.antonyms.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                SectionLabel("反义词")
                word.antonyms.forEach { LexRow(it) }
            }
            if (word.collocations.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                SectionLabel("常见搭配")
                word.collocations.forEach { CollocRow(it) }
            }
            // 例句
            if (word.example.isNotBlank()) {
                Spacer(Modifier.height(16.dp))
                SectionLabel("例句")
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(wf.codeBg)
                        .padding(14.dp),
                ) {
                    Text(
                        text = word.example,
                        color = wf.text,
                        fontSize = 15.sp,
                        lineHeight = 26.sp,
                    )
                    // The Chinese translation is optional: with a blank exampleZh the box holds
                    // only the example sentence.
                    if (word.exampleZh.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = word.exampleZh,
                            color = wf.textSoft,
                            fontSize = 13.sp,
                            lineHeight = 22.sp,
                        )
                    }
                }
            }
        }

        // 展开/收起 切换按钮：有拓展内容时才显示
        if (hasDetails) {
            Spacer(Modifier.height(20.dp))
            // The fill switches to codeBg while expanded and badgeBg while collapsed, and the
            // label and its color change with it, so the button shows which tap it offers.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (expanded) wf.codeBg else wf.badgeBg)
                    .clickable { onToggle() }
                    .padding(vertical = 11.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = if (expanded) "收起拓展" else "展开 拓展 · 例句",
                    color = if (expanded) wf.textSoft else wf.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/** 义项链：strong 段加粗 + 关键词色，其余正常；段间用全角 `；` 衔接。 */
private fun buildGloss(glosses: List<Gloss>, keyColor: Color): AnnotatedString =
    buildAnnotatedString {
        // A separator is appended before every gloss except the first, so none trails. For
        // example, glosses A (strong) and B (not strong) give A；B with only A bold and in
        // keyColor; an empty list gives empty text.
        glosses.forEachIndexed { i, g ->
            if (i > 0) append("；")
            if (g.strong) {
                // withStyle applies the span only to text appended inside the block, so the ；
                // separators always stay in the plain style.
                withStyle(SpanStyle(color = keyColor, fontWeight = FontWeight.Bold)) {
                    append(g.text)
                }
            } else {
                append(g.text)
            }
        }
    }

@Composable
private fun LexRow(item: LexItem) {
    val wf = LocalWf.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A strong item puts the word in wf.accent bold and the translation in wf.text medium;
        // otherwise the word is wf.text normal and the translation wf.textSoft normal.
        Text(
            text = item.word,
            color = if (item.strong) wf.accent else wf.text,
            fontSize = 14.sp,
            fontWeight = if (item.strong) FontWeight.Bold else FontWeight.Normal,
        )
        Spacer(Modifier.width(8.dp))
        // 词性标注用强调色
        Text(
            text = item.pos,
            color = wf.accent,
            fontSize = 11.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.width(6.dp))
        // Only the translation is weighted, so the word and part-of-speech label keep their
        // natural widths and only the translation wraps.
        Text(
            text = item.zh,
            modifier = Modifier.weight(1f),
            color = if (item.strong) wf.text else wf.textSoft,
            fontSize = 12.sp,
            fontWeight = if (item.strong) FontWeight.Medium else FontWeight.Normal,
        )
    }
}

@Composable
private fun CollocRow(item: CollocItem) {
    val wf = LocalWf.current
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Same strong/normal color and weight scheme as LexRow, applied to the phrase and its
        // translation.
        Text(
            text = item.phrase,
            color = if (item.strong) wf.accent else wf.text,
            fontSize = 14.sp,
            fontWeight = if (item.strong) FontWeight.Bold else FontWeight.Normal,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = item.zh,
            modifier = Modifier.weight(1f),
            color = if (item.strong) wf.text else wf.textSoft,
            fontSize = 12.sp,
            fontWeight = if (item.strong) FontWeight.Medium else FontWeight.Normal,
        )
    }
}


// 胶囊按钮（收藏/掌握）：按选中态切换底色、边框和文字色
@Composable
internal fun PillButton(text: String, active: Boolean, onClick: () -> Unit) {
    // Active pills get a badgeBg fill with accent border and text; inactive ones get a card fill,
    // line border and textSoft text. It is internal, so other files in the module can reuse it.
    val wf = LocalWf.current
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(if (active) wf.badgeBg else wf.card)
            .border(1.dp, if (active) wf.accent else wf.line, RoundedCornerShape(999.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 9.dp, vertical = 3.dp),
    ) {
        // The text color follows active together with the fill and border, so all three change on
        // the same recomposition.
        Text(text, color = if (active) wf.accent else wf.textSoft, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

@Composable
private fun Badge(text: String, bg: Color, fg: Color, modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so anything it adds sits outside the clipped and
    // filled chip.
    Box(
        modifier = modifier
            .clip(BadgeShape)
            .background(bg)
            .padding(horizontal = 7.dp, vertical = 3.dp),
    ) {
        Text(text, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}

// "词形变化"/"近义词"/"例句"等分节标题：12sp · textSoft · 中字重 · 字距 1sp
@Composable
private fun SectionLabel(text: String) {
    // The 6dp bottom padding separates each section title from the rows or example box under it.
    val wf = LocalWf.current
    Text(
        text = text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = wf.textSoft,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        letterSpacing = 1.sp,
    )
}
