/*
 * Draws course materials in two screens: a list grouped by module, and a single material loaded on
 * demand. The list reads a Remote<CourseList> and shows an error, loading, empty or content state
 * in that order. In the content state each item gets a click callback only when the course is not
 * expired and the item is not a draft. The single screen keeps a retry counter that drives a
 * LaunchedEffect, which loads the material and renders it by kind: PDF pages as images, video in a
 * WebView, or anything else as HTML text. Both screens share matErrorCard for failures.
 */
package ru.jallario.app.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import coil3.compose.AsyncImage
import ru.jallario.app.R
import ru.jallario.app.data.CourseItem
import ru.jallario.app.data.CourseList
import ru.jallario.app.data.CourseMaterial
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.Remote
import ru.jallario.app.data.Res
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.SectionTitle
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/**
 * Материалы курса по модулям. Когда доступ закончился ([CourseList.expired]) или пункт — черновик,
 * пункт не открывается.
 */
@Composable
fun MaterialsScreen(
    remote: Remote<CourseList>,
    onRetry: () -> Unit,
    onBack: () -> Unit,
    onOpenMaterial: (Long) -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.mat_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val course = remote.data
            when {
                // The error card is used only when no course data exists, so loaded data wins over
                // an error.
                course == null && remote.error != null -> matErrorCard(remote.error, onRetry)
                course == null -> LoadingBlock()
                // The empty message also covers a course with no modules at all, since all() on an
                // empty list is true.
                course.modules.all { it.items.isEmpty() } ->
                    MessageCard(stringResource(R.string.mat_empty), stringResource(R.string.mat_empty_text))
                else -> {
                    if (course.expired) Banner(stringResource(R.string.mat_expired))
                    // Modules without items are skipped, and a module with a blank name is drawn
                    // without a section title.
                    course.modules.filter { it.items.isNotEmpty() }.forEach { m ->
                        if (m.module.isNotBlank()) SectionTitle(m.module)
                        m.items.forEach { item ->
                            val open = !course.expired && !item.draft
                            MaterialRow(item, if (open) ({ onOpenMaterial(item.id) }) else null)
                        }
                    }
                    Caption(stringResource(R.string.mat_note))
                }
            }
        }
    }
}

@Composable
private fun MaterialRow(item: CourseItem, onClick: (() -> Unit)?) {
    // The row's contents are built once as a lambda and placed inside AppCard, which receives
    // onClick exactly as given, null included.
    val body: @Composable () -> Unit = {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Chip(kindLabel(item.kind, item.pages), Tone.NEUTRAL)
            // The duration chip is added only for VIDEO items with a positive duration.
            if (item.kind == "VIDEO" && item.duration > 0) Chip(stringResource(R.string.cd_minutes, item.duration), Tone.NEUTRAL)
            // Items already marked opened get an extra green chip.
            if (item.opened) Chip(stringResource(R.string.mat_opened), Tone.GREEN)
        }
        // A draft is shown muted and cannot be opened.
        Text(item.title, color = if (onClick == null) Palette.muted else Palette.ink, style = MaterialTheme.typography.titleSmall)
        item.note?.takeIf { it.isNotBlank() }?.let { Caption(it) }
    }
    AppCard(onClick = onClick) { body() }
}

/** Вид пункта; у PDF — с числом страниц. */
@Composable
private fun kindLabel(kind: String, pages: Int): String = when (kind) {
    "PDF" -> if (pages > 0) "${stringResource(R.string.mat_pdf_mark)} · $pages" else stringResource(R.string.mat_pdf_mark)
    "VIDEO" -> stringResource(R.string.mat_video)
    else -> stringResource(R.string.mat_text)
}

/**
 * Материал: текст, страницы PDF картинками ([pageUrl] по id и номеру страницы с 1) или видео: его
 * встраиваемая страница в веб-виде ([embedUrl] — полный адрес по `embed`), без неё — не в приложении.
 */
@Composable
fun MaterialScreen(
    load: suspend () -> Res<CourseMaterial>,
    pageUrl: (Long, Int) -> String,
    embedUrl: (String) -> String?,
    onBack: () -> Unit,
) {
    // Each increment of attempt restarts the LaunchedEffect below, which runs load again.
    var attempt by remember { mutableIntStateOf(0) }
    var res by remember { mutableStateOf<Res<CourseMaterial>?>(null) }
    LaunchedEffect(attempt) {
        // res is cleared first so a retry shows the loading block; without this the previous error
        // would stay on screen until load returns.
        res = null
        res = load()
    }
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.mat_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when (val r = res) {
                null -> LoadingBlock()
                // Access to a material ends with the membership: the server answers 403.
                is Res.Err -> if (r.kind == ErrKind.FORBIDDEN) {
                    MessageCard(stringResource(R.string.mat_expired), stringResource(R.string.mat_note))
                } else {
                    // Retrying increments attempt rather than calling load directly, so the reload
                    // runs inside the effect's coroutine.
                    matErrorCard(r.kind) { attempt++ }
                }
                is Res.Ok -> {
                    val m = r.value
                    AppCard {
                        // The module name and note captions are drawn only when they are
                        // non-blank.
                        m.module?.takeIf { it.isNotBlank() }?.let { Caption(it) }
                        Text(m.title, color = Palette.ink, style = MaterialTheme.typography.headlineSmall)
                        m.note?.takeIf { it.isNotBlank() }?.let { Caption(it) }
                    }
                    when (m.kind) {
                        "PDF" -> if (m.pages <= 0) {
                            MessageCard(stringResource(R.string.mat_pdf_none), stringResource(R.string.mat_pdf_none_text))
                        } else {
                            (1..m.pages).forEach { p ->
                                val label = stringResource(R.string.mat_page, p, m.pages)
                                // Pages are numbered from 1, so with 5 pages the second caption is
                                // formatted from 2 and 5. The same label serves as the image's
                                // content description.
                                Caption(label)
                                AsyncImage(
                                    model = pageUrl(m.id, p),
                                    contentDescription = label,
                                    modifier = Modifier.fillMaxWidth().background(Palette.card),
                                    contentScale = ContentScale.FillWidth,
                                )
                            }
                        }
                        "VIDEO" -> when (val url = m.embed?.takeIf { it.isNotBlank() }?.let(embedUrl)) {
                            // The URL is null when embed is null or blank, or when embedUrl
                            // returns null; in each case the video-unavailable card is shown.
                            null -> MessageCard(stringResource(R.string.mat_video_none), stringResource(R.string.mat_video_none_text))
                            else -> AndroidView(
                                factory = { WebView(it).apply { settings.javaScriptEnabled = true } },
                                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                                update = { it.loadUrl(url) },
                            )
                        }
                        else -> m.html?.takeIf { it.isNotBlank() }?.let {
                            // Any kind other than PDF or VIDEO is drawn as HTML text, and nothing
                            // is added below the header card when html is null or blank.
                            AppCard { Text(htmlText(it), color = Palette.ink, style = MaterialTheme.typography.bodyLarge) }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun matErrorCard(kind: ErrKind, onRetry: () -> Unit) {
    // Only NETWORK errors get the no-connection texts, and every other kind gets the server-error
    // texts. Both cards carry the same retry action.
    if (kind == ErrKind.NETWORK) {
        MessageCard(stringResource(R.string.state_no_connection), stringResource(R.string.state_no_connection_text), stringResource(R.string.action_retry), onRetry)
    } else {
        MessageCard(stringResource(R.string.state_server_error), stringResource(R.string.state_server_error_text), stringResource(R.string.action_retry), onRetry)
    }
}
