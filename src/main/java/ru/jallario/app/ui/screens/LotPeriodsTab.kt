/*
 * Shows the price-reduction schedule of a lot as a list of period cards. When the lot has no
 * schedule, it shows a single message card instead. Otherwise it builds the periods with
 * PublicOffer.periods and an optional plan with LotHealth.plan, both from the lot's pp data, the
 * user's CalcInput and whether the user is full. It then gives each period a tone and a status
 * chip. A plan card (if any), a summary card and a closing note frame the list.
 */
package ru.jallario.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import ru.jallario.app.R
import ru.jallario.app.data.Lot
import ru.jallario.app.data.UserInfo
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.CalcResult
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.LotHealth
import ru.jallario.app.domain.PublicOffer
import ru.jallario.app.domain.Times
import ru.jallario.app.ui.components.AppCard
import ru.jallario.app.ui.components.Banner
import ru.jallario.app.ui.components.Caption
import ru.jallario.app.ui.components.Chip
import ru.jallario.app.ui.components.MessageCard
import ru.jallario.app.ui.components.Tone
import ru.jallario.app.ui.theme.Palette

/** Экран публичного предложения. Даты не выдумываем: если их нет в источнике — так и пишем. */
@Composable
internal fun PeriodsTab(lot: Lot, input: CalcInput, result: CalcResult, user: UserInfo) {
    val pp = lot.pp
    // A null pp or a start of zero or less counts as no schedule. Lots of type PP or PP_CLOSED get
    // the empty-schedule texts; any other type gets the auction texts. The early return skips
    // everything below.
    if (pp == null || pp.start <= 0) {
        MessageCard(
            title = stringResource(if (lot.auctionType == "PP" || lot.auctionType == "PP_CLOSED") R.string.pp_empty else R.string.pp_auction),
            text = stringResource(if (lot.auctionType == "PP" || lot.auctionType == "PP_CLOSED") R.string.pp_empty_text else R.string.pp_auction_text)
        )
        return
    }
    // Cached on pp, input and user.isFull only, so Times.todayMsk() is read again only when one
    // of these keys changes.
    val periods = remember(pp, input, user.isFull) {
        PublicOffer.periods(pp, input, user.isFull, Times.todayMsk())
    }
    // The plan can be null, and then no plan card is drawn.
    val plan = remember(lot, user.isFull, input) { LotHealth.plan(lot, user.isFull, Times.todayMsk(), input) }
    plan?.let { AppCard(spacing = 10.dp) { planSummary(it) } }
    AppCard(spacing = 0.dp) { periodsSummary(pp, input, result) }
    // The banner appears only when no period has a start date, including when the list is empty.
    if (periods.none { it.start != null }) Banner(stringResource(R.string.pp_no_date))
    periods.forEach { period ->
        val tone = when { period.past -> Tone.NEUTRAL; period.pass -> Tone.GREEN; else -> Tone.RED }
        // Checks run in order. Past comes first, then the three current cases. After that, an
        // unfilled input labels every later period as upcoming, whatever its target or pass flags
        // say.
        val status = when {
            period.past -> stringResource(R.string.pp_past)
            period.current && period.target -> stringResource(R.string.pp_now_target)
            period.current && period.pass -> stringResource(R.string.pp_now_pass)
            period.current -> stringResource(R.string.pp_now_fail)
            !input.isFilled -> stringResource(R.string.pp_upcoming)
            period.target -> stringResource(R.string.pp_target)
            period.pass -> stringResource(R.string.agenda_pass)
            else -> stringResource(R.string.agenda_fail)
        }
        AppCard(
            containerColor = if (period.current) Palette.accentTint else Palette.card,
            borderColor = if (period.current) Palette.soft else Palette.line,
            padding = PaddingValues(horizontal = 14.dp, vertical = 12.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // This 4 dp bar is filled only for the target period. Other periods keep a
                // transparent bar of the same size so their text lines up.
                Box(Modifier
                    .width(4.dp)
                    .heightIn(min = 40.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(if (period.target) Palette.metal else Color.Transparent))
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The date range is shown only when both ends are known. Otherwise
                    // listOfNotNull drops it and the caption holds just the period number, with no
                    // " · " separator.
                    val range = if (period.start != null && period.end != null) {
                        "${Fmt.dayMonth(period.start)} – ${Fmt.dayMonth(period.end)}"
                    } else null
                    Caption(listOfNotNull(stringResource(R.string.pp_period_n, period.number), range).joinToString(" · "))
                    // Prices of past periods are drawn muted, and all others in ink.
                    Text(
                        Fmt.rub(period.price),
                        color = if (period.past) Palette.muted else Palette.ink,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                Chip(status, tone)
            }
        }
    }
    // The note is always shown under the list.
    Caption(stringResource(R.string.pp_note))
}
