/*
 * Compose screens shown before or instead of signing in: a start choice, a public showcase, a deal
 * detail and a splash. None of them holds state beyond its own scroll position. Navigation and
 * lead requests leave through the callbacks, and outside links go through ctx.openInApp. The
 * showcase combines remote lots held in a Remote wrapper with fixed deals, training and articles
 * from ShowcaseContent. A deal tapped there is reported by its id through onDeal, and DealScreen
 * renders whatever Deal it is then given.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import ru.jallario.app.R
import ru.jallario.app.data.Remote
import ru.jallario.app.data.SiteLot
import ru.jallario.app.domain.Fmt
import ru.jallario.app.ui.openInApp
import ru.jallario.app.ui.components.*
import ru.jallario.app.ui.theme.Palette

/**
 * Offers exactly three exits, login, guest and demo, each wired straight to its callback. The
 * system bar paddings come before verticalScroll, so the insets stay fixed while only the content
 * inside them scrolls.
 */
@Composable
fun StartScreen(onLogin: () -> Unit, onGuest: () -> Unit, onDemo: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(Palette.paper).statusBarsPadding().navigationBarsPadding()
            .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        KeyMark(size = 96.dp)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.app_name), color = Palette.ink, style = MaterialTheme.typography.displaySmall)
            Text(stringResource(R.string.start_lead), color = Palette.ink, style = MaterialTheme.typography.bodyLarge)
        }
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            MetalBullet(stringResource(R.string.start_point_1))
            MetalBullet(stringResource(R.string.start_point_2))
            MetalBullet(stringResource(R.string.start_point_3))
        }
        // The parent spacing is 24dp on each side of this spacer, so the gap between the last
        // bullet and the login button is 24 + 8 + 24 = 56dp.
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PrimaryButton(stringResource(R.string.start_login), onLogin)
            SecondaryButton(stringResource(R.string.start_guest), onGuest)
            SecondaryButton(stringResource(R.string.start_demo), onDemo)
            Caption(stringResource(R.string.start_license), Modifier.fillMaxWidth(), Palette.muted)
        }
    }
}

/**
 * The screen is one long scrolling column that renders, in order, the hero, the lots, the deals,
 * the training, the articles and the final calls to action. onRetryLots is only reachable from the
 * error card, and onLogin and onDemo from the bottom buttons.
 */
@Composable
fun ShowcaseScreen(
    siteLots: Remote<List<SiteLot>>, onDeal: (Int) -> Unit, onLead: (String) -> Unit,
    onLogin: () -> Unit, onDemo: () -> Unit, onRetryLots: () -> Unit,
) {
    val ctx = LocalContext.current
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.app_name), onBack = null)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Palette.accent).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(stringResource(R.string.show_hero), color = Color.White, style = MaterialTheme.typography.headlineSmall)
                Text(stringResource(R.string.show_hero_note), color = Palette.onAccentMuted, style = MaterialTheme.typography.bodySmall)
                Box(Modifier.size(40.dp, 2.dp).background(Palette.metalLight))
                // Each lead button passes its own fixed tag to onLead: "trial" here, "obuchenie"
                // for training and "podbor" for the buy card, so the receiver can tell them apart.
                PrimaryButton(stringResource(R.string.show_trial), { onLead("trial") }, containerColor = Color.White, contentColor = Palette.accent)
            }

            SectionTitle(stringResource(R.string.show_week_lots))
            // The branch order matters. Loading and error cards appear only while data is null, so
            // lots already loaded stay visible during a reload or after a failed one. For example,
            // data = [] with no error gives the empty card, and data = null with loading false and
            // error null also falls through to the empty card.
            when {
                siteLots.data == null && siteLots.loading -> LoadingBlock()
                siteLots.data == null && siteLots.error != null -> MessageCard(stringResource(R.string.state_no_connection), stringResource(R.string.state_no_connection_text), stringResource(R.string.action_retry), onRetryLots)
                // In the list branch, a lot without a url gets a click handler that does nothing.
                siteLots.data.isNullOrEmpty() -> MessageCard(stringResource(R.string.show_week_empty), stringResource(R.string.show_week_empty_text), stringResource(R.string.action_write_telegram), { ctx.openInApp(ShowcaseContent.TELEGRAM) })
                else -> siteLots.data.orEmpty().forEach { lot -> SiteLotCard(lot, onClick = { lot.url?.let { ctx.openInApp(it) } }) }
            }

            SectionTitle(stringResource(R.string.show_deals))
            // Deals come from static content rather than the network, so this section shows even
            // when lots fail to load. Whatever roi holds is shown after a plus sign in a green
            // chip.
            ShowcaseContent.deals.forEach { d ->
                AppCard(onClick = { onDeal(d.id) }) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                        // weight(1f) lets a long title wrap within the leftover width instead of
                        // pushing the ROI chip off the row.
                        Text(d.title, color = Palette.ink, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        Chip("+${d.roi}", Tone.GREEN)
                    }
                    Caption(d.route)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(stringResource(R.string.deal_bought, d.buy), color = Palette.ink, style = MaterialTheme.typography.bodySmall)
                        Text(stringResource(R.string.deal_sold, d.sell), color = Palette.ink, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            Caption(stringResource(R.string.deal_disclaimer_short))

            SectionTitle(stringResource(R.string.show_training))
            AppCard {
                // Both price rows take their title and price from string resources, so the
                // training prices change with the resources, not with code.
                PriceLine(stringResource(R.string.training_flow), stringResource(R.string.training_flow_price))
                Caption(stringResource(R.string.training_flow_note))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Palette.lineSoft))
                PriceLine(stringResource(R.string.training_mentor), stringResource(R.string.training_mentor_price))
                Caption(stringResource(R.string.training_mentor_note))
                SecondaryButton(stringResource(R.string.training_signup), { onLead("obuchenie") }, Modifier.padding(top = 4.dp))
                TextButton(onClick = { ctx.openInApp(ShowcaseContent.TRAINING) }) {}
            }

            SectionTitle(stringResource(R.string.show_articles))
            // Each article card shows its reading-time caption above the title with a tighter 4dp
            // spacing, and a tap opens a.url through openInApp.
            ShowcaseContent.articles.forEach { a -> AppCard(onClick = { ctx.openInApp(a.url) }, spacing = 4.dp) { Caption(a.minutes); Text(a.title, color = Palette.ink, style = MaterialTheme.typography.titleSmall) } }

            AppCard(containerColor = Palette.accentTint, borderColor = Palette.accentLine) {
                Text(stringResource(R.string.show_buy_title), color = Palette.ink, style = MaterialTheme.typography.titleSmall)
                Caption(stringResource(R.string.show_buy_text))
                SecondaryButton(stringResource(R.string.show_buy_action), { onLead("podbor") })
            }
            PrimaryButton(stringResource(R.string.start_login), onLogin)
            SecondaryButton(stringResource(R.string.start_demo), onDemo)
            // The navigation bar inset is applied to this spacer, so the last button ends 8dp
            // above the inset instead of under the system bar.
            Spacer(Modifier.navigationBarsPadding().height(8.dp))
        }
    }
}

/**
 * Puts the title and price on one row. The weighted title wraps, so a long name never squeezes the
 * price.
 */
@Composable
private fun PriceLine(title: String, price: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(title, color = Palette.ink, style = MaterialTheme.typography.titleSmall, modifier = Modifier.weight(1f))
        Text(price, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
    }
}

/**
 * Every optional SiteLot field is drawn only when present, and the string fields also only when
 * not blank, so sparse lots make shorter cards. Only title is always shown.
 */
@Composable
private fun SiteLotCard(lot: SiteLot, onClick: () -> Unit) {
    AppCard(onClick = onClick) {
        // Only non-blank https images are loaded
        lot.image?.takeIf { it.isNotBlank() && it.startsWith("https://") }?.let {
            AsyncImage(model = it, contentDescription = null, modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(10.dp)).background(Palette.accentTint), contentScale = ContentScale.Crop)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            // kind uses the default chip tone and type uses the neutral tone, which tells the two
            // apart when both are present.
            lot.kind?.takeIf { it.isNotBlank() }?.let { Chip(it) }
            lot.type?.takeIf { it.isNotBlank() }?.let { Chip(it, Tone.NEUTRAL) }
        }
        Text(lot.title, color = Palette.ink, style = MaterialTheme.typography.titleMedium)
        // The current price row appears only for a non-null price, with the label on the left and
        // the Fmt.rub amount aligned to the bottom on the right.
        lot.price?.let { Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Bottom) {
            Caption(stringResource(R.string.lot_price_now)); Text(Fmt.rub(it), color = Palette.ink, style = MaterialTheme.typography.titleMedium)
        } }
        lot.market?.let { Caption(stringResource(R.string.lot_market, Fmt.rub(it))) }
        // Region and the formatted deadline are joined with " · ". With both set the caption reads
        // "region · until date", with one set it shows just that one, and with both missing or
        // blank no caption is drawn.
        val meta = listOfNotNull(lot.region?.takeIf { it.isNotBlank() }, lot.deadline?.takeIf { it.isNotBlank() }?.let { stringResource(R.string.lot_until, Fmt.isoDate(it)) })
        if (meta.isNotEmpty()) Caption(meta.joinToString(" · "))
        lot.note?.takeIf { it.isNotBlank() }?.let { Text(it, color = Palette.ink, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * Shows a fixed set of figures for the given deal. When deal is null, return@Column leaves the
 * column after the top bar, so the user still sees the title and a working back button.
 */
@Composable
fun DealScreen(deal: Deal?, onBack: () -> Unit, onTrial: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Palette.paper)) {
        TopBar(stringResource(R.string.deal_title), onBack)
        if (deal == null) return@Column
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            AppCard(spacing = 2.dp) {
                Text(deal.title, color = Palette.ink, style = MaterialTheme.typography.headlineSmall)
                Caption(deal.route, Modifier.padding(bottom = 8.dp))
                InfoRow(stringResource(R.string.deal_start), deal.start)
                InfoRow(stringResource(R.string.deal_buy), deal.buy)
                // Unlike the other rows, this label comes from the deal itself rather than from
                // resources, so each deal can name its own cost kind.
                InfoRow(deal.costsLabel, deal.costs)
                InfoRow(stringResource(R.string.deal_sell), deal.sell)
                InfoRow(stringResource(R.string.deal_profit), deal.profit)
                // ROI is the only emphasized row and is colored green, matching the chip on the
                // showcase card.
                InfoRow(stringResource(R.string.deal_roi), deal.roi, strong = true, valueColor = Palette.green)
            }
            AppCard { Text(deal.story, color = Palette.ink, style = MaterialTheme.typography.bodyLarge) }
            Caption(stringResource(R.string.deal_disclaimer))
            PrimaryButton(stringResource(R.string.deal_cta), onTrial)
            // This spacer has 1dp width and no height of its own. It only adds the navigation bar
            // inset below the call-to-action button.
            Spacer(Modifier.width(1.dp).navigationBarsPadding())
        }
    }
}

/**
 * Static branding with no input or callbacks: the key mark and the app name, centered on the paper
 * background.
 */
@Composable
fun SplashScreen() {
    Box(Modifier.fillMaxSize().background(Palette.paper), contentAlignment = Alignment.Center) {
        Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            KeyMark(size = 96.dp)
            Text(stringResource(R.string.app_name), color = Palette.ink, style = MaterialTheme.typography.headlineMedium.copy(fontWeight = FontWeight.ExtraBold), textAlign = TextAlign.Center)
        }
    }
}
