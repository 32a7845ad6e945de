/*
 * Renders the partner-program screen from a `Remote<PartnerResponse>` state by picking one of five
 * branches: loading, a web fallback for non-network errors, a retryable error card for network
 * errors, a closed notice when the response has no partner record, or the full partner view. The
 * full view stacks status, missing fields, a shareable link, stats, clients, payouts and terms,
 * then a button to the web. `PartnerTermsCard` is reused by three branches and falls back to
 * default strings for any rate that is absent or not positive. `MemberPage` wraps every branch in
 * a top bar and a pull-to-refresh scroll column, so `onRefresh` stays reachable in all states.
 */
package ru.jallario.app.ui.screens

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.widget.Toast

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import ru.jallario.app.R
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.PartnerResponse
import ru.jallario.app.data.PartnerTerms
import ru.jallario.app.data.Remote
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.ErrorCard
import ru.jallario.app.ui.components.InfoRow
import ru.jallario.app.ui.components.LoadingBlock
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.PrimaryButton
import ru.jallario.app.ui.components.SecondaryButton
import ru.jallario.app.ui.components.SectionTitle
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.components.TopBar
import ru.jallario.app.ui.theme.Palette

// Amounts come in kopecks.
private fun kop(v: Long) = Fmt.rub(v / 100.0)

/**
 * Keeps no state of its own: everything shown comes from `partner` and `demo`, and every action
 * goes out through the callbacks. The demo banner sits above whichever branch is chosen.
 */
@Composable
fun PartnerScreen(
    partner: Remote<PartnerResponse>, demo: Boolean,
    onRefresh: () -> Unit, onBack: () -> Unit, onOpenWeb: () -> Unit,
) {
    val ctx = LocalContext.current
    // Resolved during composition because `stringResource` is composable and cannot be called
    // inside the copy click lambda, where this label names the clipboard entry.
    val linkLabel = stringResource(R.string.partner_link)
    MemberPage(stringResource(R.string.more_partner), partner.loading, onRefresh, onBack) {
        if (demo) Banner(stringResource(R.string.banner_demo))
        val data = partner.data
        val err = partner.error
        val p = data?.partner
        // Branch order matters: the non-network error case must come before the generic error
        // case, which matches any non-null error. For example, data null with a NETWORK error
        // fails the first two tests and reaches `ErrorCard`. Once data is present, the error is
        // ignored and the data is shown.
        when {
            data == null && err == null -> LoadingBlock()
            data == null && err != null && err != ErrKind.NETWORK -> {
                MessageCard(
                    title = stringResource(R.string.partner_unavailable),
                    text = stringResource(R.string.partner_unavailable_text),
                )
                // With null terms, every row of the terms card shows its default text.
                PartnerTermsCard(null)
                SecondaryButton(stringResource(R.string.partner_open_web), onOpenWeb)
            }
            data == null && err != null -> ErrorCard(err, onRefresh)
            // Data is non-null here because the earlier branches cover every null-data case. A
            // null partner therefore means the response has no partner record, yet its terms can
            // still be shown.
            p == null -> {
                MessageCard(
                    title = stringResource(R.string.partner_closed),
                    text = stringResource(R.string.partner_closed_text),
                    muted = true,
                )
                PartnerTermsCard(data?.terms)
            }
            else -> {
                // Only "ACTIVE" and "BLOCKED" get their own label and tone. Any other status value
                // shows the invited label with the accent tone.
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    Chip(
                        text = stringResource(
                            when (p.status) {
                                "ACTIVE" -> R.string.partner_status_active
                                "BLOCKED" -> R.string.partner_status_blocked
                                else -> R.string.partner_status_invited
                            }
                        ),
                        tone = when (p.status) {
                            "ACTIVE" -> Tone.GREEN
                            "BLOCKED" -> Tone.RED
                            else -> Tone.ACCENT
                        },
                    )
                }
                // Lists the names in `missing` joined by commas, and the card's action opens the
                // web page so they can be filled in.
                if (p.missing.isNotEmpty()) {
                    MessageCard(
                        title = stringResource(R.string.partner_missing),
                        text = p.missing.joinToString(", "),
                        actionLabel = stringResource(R.string.partner_fill_web),
                        onAction = onOpenWeb,
                        muted = true,
                    )
                }
                val link = p.link.orEmpty()
                // A null link becomes empty through `orEmpty` and fails this prefix test. In that
                // case the whole link card, with its copy and share buttons, is left out.
                if (link.startsWith("https://")) {
                    AppCard {
                        Text(stringResource(R.string.partner_link), style = MaterialTheme.typography.titleSmall, color = Palette.ink)
                        Text(link, style = MaterialTheme.typography.bodyMedium, color = Palette.accent)
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The click lambda is remembered with `ctx`, `linkLabel` and `link` as
                            // keys, so a new lambda is built only when one of them changes.
                            SecondaryButton(
                                stringResource(R.string.partner_copy),
                                remember(ctx, linkLabel, link) {
                                    {
                                        // `getSystemService` may return null, and the safe call
                                        // then skips setting the clip.
                                        val cm = ctx.getSystemService(ClipboardManager::class.java)
                                        cm?.setPrimaryClip(ClipData.newPlainText(linkLabel, link))
                                        Toast.makeText(ctx, R.string.partner_copied, Toast.LENGTH_SHORT).show()
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            )
                            SecondaryButton(
                                stringResource(R.string.partner_share),
                                remember(link, ctx) {
                                    {
                                        // The link goes out as plain text through `ACTION_SEND`,
                                        // wrapped in a system chooser with no title.
                                        val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, link) }
                                        // If no activity can handle the intent, `startActivity`
                                        // throws `ActivityNotFoundException`, which is caught here
                                        // and turned into a short toast.
                                        try {
                                            ctx.startActivity(Intent.createChooser(send, null))
                                        } catch (_: ActivityNotFoundException) {
                                            Toast.makeText(ctx, R.string.error_no_app, Toast.LENGTH_SHORT).show()
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        Caption(stringResource(R.string.partner_ad_note))
                    }
                }
                // Safe here because every null-data case was handled by an earlier branch. The
                // stats section is simply omitted when `stats` is null.
                val s = data!!.stats
                if (s != null) {
                    SectionTitle(stringResource(R.string.partner_results))
                    AppCard(spacing = 0.dp) {
                        // Both click counts are formatted into one string resource.
                        InfoRow(stringResource(R.string.partner_clicks), stringResource(R.string.partner_clicks_value, s.clicks7, s.clicks30))
                        InfoRow(stringResource(R.string.partner_leads), "${s.leads}")
                        InfoRow(stringResource(R.string.partner_paid), "${s.paid}")
                        // These three amounts are in kopecks. For example, a hold of 150000
                        // becomes 1500.0 rubles before `Fmt.rub` formats it.
                        InfoRow(stringResource(R.string.partner_hold), kop(s.hold))
                        InfoRow(stringResource(R.string.partner_ready), kop(s.ready))
                        InfoRow(stringResource(R.string.partner_paid_out), kop(s.paidOut), last = true)
                    }
                }
                if (data.clients.isNotEmpty()) {
                    SectionTitle(stringResource(R.string.partner_clients))
                    AppCard(spacing = 0.dp) {
                        // At most 30 clients are shown. The `last` flag compares the index with
                        // min(size, 30) − 1, so the final visible row is marked last: 45 clients
                        // mark row 29, and 3 clients mark row 2.
                        data.clients.take(30).forEachIndexed { i, c ->
                            val st = when {
                                // A refund takes precedence over payment, so a refunded client
                                // shows the refund label even when `paid` is not empty.
                                c.refund -> stringResource(R.string.partner_client_refund)
                                c.paid.isNotEmpty() -> stringResource(R.string.partner_client_paid)
                                else -> stringResource(R.string.partner_client_lead)
                            }
                            // When `Fmt.isoDate` yields a blank string, it becomes null and
                            // `listOfNotNull` drops it, so only the status appears, with no
                            // separator.
                            InfoRow(
                                label = c.name,
                                value = listOfNotNull(Fmt.isoDate(c.date).ifBlank { null }, st).joinToString(" · "),
                                last = i == minOf(data.clients.size, 30) - 1,
                            )
                        }
                    }
                    Caption(stringResource(R.string.partner_clients_note))
                }
                if (data.payouts.isNotEmpty()) {
                    SectionTitle(stringResource(R.string.partner_payouts))
                    AppCard(spacing = 0.dp) {
                        // Unlike clients, payouts are not capped, and the last row is the list's
                        // `lastIndex`. A null period gives an empty label.
                        data.payouts.forEachIndexed { i, pt ->
                            InfoRow(
                                label = pt.period.orEmpty(),
                                value = "${kop(pt.amountKop)} · " + stringResource(if (pt.status == "PAID") R.string.partner_payout_paid else R.string.partner_payout_draft),
                                last = i == data.payouts.lastIndex,
                            )
                        }
                    }
                }
                PartnerTermsCard(data.terms)
                PrimaryButton(stringResource(R.string.partner_open_web), onOpenWeb)
            }
        }
    }
}

/**
 * Each row shows a value from the terms only when it is non-null and greater than zero; otherwise
 * it shows its default string. For example, a flow rate of 50000 kopecks displays 500.0 rubles,
 * while 0 or null terms display the default.
 */
@Composable
private fun PartnerTermsCard(terms: PartnerTerms?) {
    AppCard(spacing = 0.dp) {
        Text(
            stringResource(R.string.partner_terms),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.titleSmall,
            color = Palette.ink,
        )
        InfoRow(
            stringResource(R.string.partner_rate_flow),
            terms?.rateFlow?.takeIf { it > 0 }?.let { kop(it) } ?: stringResource(R.string.partner_rate_flow_default),
        )
        InfoRow(
            stringResource(R.string.partner_rate_mentor),
            terms?.rateMentor?.takeIf { it > 0 }?.let { kop(it) } ?: stringResource(R.string.partner_rate_mentor_default),
        )
        InfoRow(
            stringResource(R.string.partner_payout_rule),
            terms?.minPayout?.takeIf { it > 0 }?.let {
                // The minimum payout is formatted in rubles and inserted into the rule sentence
                // rather than shown alone.
                stringResource(R.string.partner_payout_rule_value, kop(it))
            } ?: stringResource(R.string.partner_payout_rule_default),
            last = true,
        )
    }
}

/**
 * Страница раздела участника: верхняя панель с возвратом и прокручиваемое содержимое; жест
 * «потянуть вниз» вызывает [onRefresh], а индикатор виден, пока [loading].
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun MemberPage(
    title: String,
    loading: Boolean,
    onRefresh: () -> Unit,
    onBack: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(title, onBack)
        // The scroll column sits inside `PullToRefreshBox`, so the pull gesture works over the
        // content, and the indicator follows `loading` rather than any local state.
        PullToRefreshBox(isRefreshing = loading, onRefresh = onRefresh, modifier = Modifier.fillMaxSize()) {
            // `padding` comes after `verticalScroll`, so the 16 dp inset lies inside the
            // scrollable area and scrolls along with the content.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}
