/*
 * Shows the club feed and a single post. FeedScreen renders a Remote state inside a
 * pull-to-refresh box, keeps loaded items on screen while a refresh runs or fails, and opens posts
 * by id. FeedCard marks unread items with a dot and a bold title. PostScreen loads its own post
 * through a suspending loader and retries by bumping a counter, and it hides the body of locked
 * posts. feedErrorCard chooses between connection and server messages, and htmlText turns post
 * HTML into plain text.
 */
package ru.jallario.app.ui.screens

import android.text.Html
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.FeedItem
import ru.jallario.app.data.FeedList
import ru.jallario.app.data.FeedPost
import ru.jallario.app.data.Remote
import ru.jallario.app.data.Res
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.SectionTitle
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

/** Лента клуба: публикации с отметкой непрочитанных; закрытые помечены, открываются все. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FeedScreen(state: Remote<FeedList>, onRefresh: () -> Unit, onOpenPost: (Long) -> Unit) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.tab_feed), onBack = null)
        // The refresh indicator follows state.loading, so it spins during any load the caller
        // reports, not only loads started by pulling.
        PullToRefreshBox(isRefreshing = state.loading, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                val feed = state.data
                when {
                    // An error replaces the content only when no data is loaded. With data
                    // present, a failed refresh leaves the previous list on screen.
                    feed == null && state.error != null -> feedErrorCard(state.error, onRefresh)
                    feed == null -> LoadingBlock()
                    // An empty items list shows the empty message instead of a header with no
                    // cards.
                    feed.items.isEmpty() -> MessageCard(stringResource(R.string.feed_empty), stringResource(R.string.feed_empty_text))
                    else -> {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                            SectionTitle(stringResource(R.string.dash_feed))
                            // The unread count chip appears only when the count is above zero.
                            if (feed.unread > 0) Chip("${feed.unread}", Tone.ACCENT)
                        }
                        feed.items.forEach { FeedCard(it) { onOpenPost(it.id) } }
                    }
                }
            }
        }
    }
}

@Composable
private fun FeedCard(item: FeedItem, onClick: () -> Unit) {
    AppCard(onClick = onClick) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The unread mark is a small accent dot before the chips.
            if (!item.read) Box(Modifier.size(8.dp).clip(CircleShape).background(Palette.accent))
            item.category?.takeIf { it.isNotBlank() }?.let { Chip(it, Tone.NEUTRAL) }
            if (item.locked) Chip(stringResource(R.string.feed_locked), Tone.WARN)
        }
        // Read items use normal weight and unread ones bold, matching the dot above.
        Text(
            item.title, color = Palette.ink,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = if (item.read) FontWeight.Normal else FontWeight.Bold),
        )
        item.lead?.takeIf { it.isNotBlank() }?.let { Text(it, color = Palette.ink, style = MaterialTheme.typography.bodySmall) }
        // The date caption is skipped when Fmt.isoDate gives a blank string.
        Fmt.isoDate(item.publishedAt).takeIf { it.isNotBlank() }?.let { Caption(it) }
    }
}

/** Публикация: загружается при показе; закрытая — с предложением написать в поддержку. */
@Composable
fun PostScreen(load: suspend () -> Res<FeedPost>, onBack: () -> Unit, onSupport: () -> Unit) {
    // attempt is the effect's only key, so the post loads once on entry and again on each retry.
    // res is cleared first, so the loading block shows during a retry.
    var attempt by remember { mutableIntStateOf(0) }
    var res by remember { mutableStateOf<Res<FeedPost>?>(null) }
    LaunchedEffect(attempt) {
        res = null
        res = load()
    }
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.post_title), onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // An error of any kind shows a card whose retry bumps attempt.
            when (val r = res) {
                null -> LoadingBlock()
                is Res.Err -> feedErrorCard(r.kind) { attempt++ }
                is Res.Ok -> {
                    val post = r.value
                    AppCard {
                        post.category?.takeIf { it.isNotBlank() }?.let { Chip(it, Tone.NEUTRAL) }
                        Text(post.title, color = Palette.ink, style = MaterialTheme.typography.headlineSmall)
                        Fmt.isoDate(post.publishedAt).takeIf { it.isNotBlank() }?.let { Caption(it) }
                        post.lead?.takeIf { it.isNotBlank() }?.let { Text(it, color = Palette.ink, style = MaterialTheme.typography.bodyLarge) }
                    }
                    // A locked post shows a notice in place of its body, and its html is not
                    // rendered at all.
                    if (post.locked) {
                        AppCard {
                            Text(stringResource(R.string.post_locked), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                            Caption(stringResource(R.string.feed_locked))
                        }
                    } else {
                        // An unlocked post renders its html only when non-blank, converted to
                        // plain text by htmlText.
                        post.html?.takeIf { it.isNotBlank() }?.let {
                            AppCard { Text(htmlText(it), color = Palette.ink, style = MaterialTheme.typography.bodyLarge) }
                        }
                    }
                    // The support button is shown for every loaded post, locked or not.
                    SecondaryButton(stringResource(R.string.post_ask), onSupport)
                }
            }
        }
    }
}

@Composable
private fun feedErrorCard(kind: ErrKind, onRetry: () -> Unit) {
    // Only NETWORK gets the connection message. Every other kind, FORBIDDEN included, shows the
    // server-error message, and both offer retry.
    if (kind == ErrKind.NETWORK) {
        MessageCard(stringResource(R.string.state_no_connection), stringResource(R.string.state_no_connection_text), stringResource(R.string.action_retry), onRetry)
    } else {
        MessageCard(stringResource(R.string.state_server_error), stringResource(R.string.state_server_error_text), stringResource(R.string.action_retry), onRetry)
    }
}

/** HTML публикации или материала как простой текст (абзацы сохраняются). */
internal fun htmlText(html: String): String = Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).toString().trim()
