/*
 * Maps domain status values (lights, reasons, readiness items, missing fields) to palette colors
 * and localized strings, and draws the readiness block and the price-reduction ladder with Jetpack
 * Compose. Readiness and PpPlan arrive already computed, and these functions only format and paint
 * them. PriceLadder lays one bar per step on a Canvas, scales each bar against the first step's
 * price, and colors it through barKind and barColor. It then overlays the dashed limit line and
 * price labels, and adds a row of step numbers and LadderLegend below. ladderNote builds the
 * summary text that becomes the ladder's accessibility description.
 */
package ru.jallario.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.jallario.app.R
import ru.jallario.app.domain.Fmt
import ru.jallario.app.domain.LadderStep
import ru.jallario.app.domain.Light
import ru.jallario.app.domain.LightReason
import ru.jallario.app.domain.LightVerdict
import ru.jallario.app.domain.MissingField
import ru.jallario.app.domain.PlanState
import ru.jallario.app.domain.PpPlan
import ru.jallario.app.domain.Readiness
import ru.jallario.app.domain.ReadyItem
import ru.jallario.app.ui.theme.Palette

/** Цвет огонька светофора. */
fun lampColor(light: Light): Color = when (light) {
    // The when has no else branch, so adding a Light constant fails compilation until a color is
    // chosen here.
    Light.RED -> Palette.lampRed
    Light.YELLOW -> Palette.lampYellow
    Light.GREEN -> Palette.lampGreen
    Light.GRAY -> Palette.lampGray
}

/** Огонёк светофора. */
@Composable
fun Lamp(light: Light, size: Dp = 10.dp, modifier: Modifier = Modifier) {
    // Clipping comes before background, so the color fills only the circle.
    Box(modifier.size(size).clip(CircleShape).background(lampColor(light)))
}

/** Человекочитаемая причина цвета огонька. */
@Composable
fun lightText(v: LightVerdict): String = when (v.reason) {
    LightReason.BOUGHT -> stringResource(R.string.light_bought)
    LightReason.LOST -> stringResource(R.string.status_lost)
    LightReason.DROPPED -> stringResource(R.string.status_dropped)
    LightReason.MISSED -> stringResource(R.string.light_missed)
    LightReason.OVER_LIMIT -> stringResource(R.string.light_over_limit)
    LightReason.DUE_NO_CALC -> stringResource(R.string.light_due_no_calc)
    LightReason.NO_CALC -> stringResource(R.string.light_no_calc)
    LightReason.NO_SALE -> stringResource(R.string.light_no_sale)
    LightReason.NO_DEADLINE -> stringResource(R.string.light_no_deadline)
    // Only DUE_SOON passes an argument into its string, the verdict's daysLeft.
    LightReason.DUE_SOON -> stringResource(R.string.light_due_soon, v.daysLeft)
    LightReason.BID -> stringResource(R.string.status_bid)
    LightReason.READY -> stringResource(R.string.light_ready)
}

/** Причины, которые чинятся через расчёт цены. */
fun LightReason.opensCalc(): Boolean =
    this == LightReason.OVER_LIMIT || this == LightReason.DUE_NO_CALC ||
        this == LightReason.NO_CALC || this == LightReason.NO_SALE

// ─── Готовность ─────────────────────────────────────────────────────────

/** Короткий ярлык пункта готовности. */
@Composable
fun readyText(item: ReadyItem): String = stringResource(
    when (item) {
        // Exhaustive over ReadyItem; ReadinessBlock uses these labels for its chips.
        ReadyItem.CARD -> R.string.ready_card
        ReadyItem.CALC -> R.string.ready_calc
        ReadyItem.PASS -> R.string.ready_pass
        ReadyItem.LINKS -> R.string.ready_links
        ReadyItem.DEPOSIT -> R.string.ready_deposit
        ReadyItem.BID -> R.string.ready_bid
    }
)

/**
 * Exhaustive over MissingField, one localized label per field.
 */
@Composable
fun missingText(f: MissingField): String = stringResource(
    when (f) {
        MissingField.DEADLINE -> R.string.miss_deadline
        MissingField.START_PRICE -> R.string.miss_start_price
        MissingField.DEPOSIT -> R.string.miss_deposit
        MissingField.CASE_NO -> R.string.miss_case
        MissingField.ETP -> R.string.miss_etp
        MissingField.LOT_NO -> R.string.miss_lot_no
        MissingField.EFRSB_URL -> R.string.miss_efrsb
        MissingField.ETP_URL -> R.string.miss_etp_url
    }
)

/** Прогресс-полоска из [all] сегментов, первые [done] закрашены. */
@Composable
fun SegBar(done: Int, all: Int, modifier: Modifier = Modifier) {
    // Every segment gets weight 1f, so all segments share the width left after the 3dp gaps
    // equally. Segment i is accent when i < done: done=2, all=5 colors segments 0–1 and leaves 2–4
    // empty. all=0 draws nothing, and done above all fills every segment.
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        repeat(all) { i ->
            Box(
                Modifier.weight(1f).height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(if (i < done) Palette.accent else Palette.segEmpty),
            )
        }
    }
}

/** Блок готовности: заголовок «d из n» со сводкой недостающего, сегментная
 * полоска и чипы недостающих пунктов (не больше [maxChips]). Сам ничего не
 * вычисляет — [r] приходит готовым. */
@Composable
fun ReadinessBlock(r: Readiness, modifier: Modifier = Modifier, maxChips: Int = 3) {
    // BID is removed before counting and before building chips, while the header and bar still use
    // r.done and r.all as given. Example: missing [CALC, BID] gives miss [CALC], so the caption
    // counts 1.
    val miss = r.missing.filter { it != ReadyItem.BID }
    Column(modifier, verticalArrangement = Arrangement.spacedBy(7.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.ready_title, r.done, r.all),
                color = Palette.ink,
                style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.Medium))
            // The caption shows the ready_all text whenever nothing except BID is missing.
            Caption(if (miss.isEmpty()) stringResource(R.string.ready_all)
                else stringResource(R.string.ready_missing, miss.size))
        }
        SegBar(r.done, r.all)
        if (miss.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Only the first maxChips entries become chips; the rest appear only in the
                // caption's count.
                miss.take(maxChips).forEach { Chip(readyText(it), Tone.NEUTRAL) }
            }
        }
    }
}

// ─── Ступени ценового ладдера ───────────────────────────────────────────

/** Текстовая сводка по плану снижения цены. */
@Composable
fun ladderNote(plan: PpPlan): String {
    // last() throws on an empty step list, and it runs before any branch, so every plan passed
    // here needs at least one step.
    val last = plan.steps.last()
    // Branch order decides the text: AFTER wins first, then a non-positive limit, then a negative
    // goal, then the ON-and-goal-equals-current case, and otherwise the goal-step text.
    return when {
        plan.state == PlanState.AFTER ->
            stringResource(R.string.ladder_after, Fmt.dayLong(last.end))
        plan.limit <= 0 ->
            stringResource(R.string.ladder_no_calc)
        plan.goal < 0 ->
            stringResource(R.string.ladder_never, Fmt.rub(plan.limit))
        plan.state == PlanState.ON && plan.goal == plan.current -> {
            // goal is non-negative here because the previous branch caught negatives, but a goal
            // at or beyond steps.size would still throw.
            val g = plan.steps[plan.goal]
            stringResource(R.string.ladder_now, Fmt.dayLong(g.end), Fmt.rub(g.price))
        }
        else -> {
            // The step number is shown 1-based: goal index 2 is rendered as step 3.
            val g = plan.steps[plan.goal]
            stringResource(R.string.ladder_goal, g.index + 1,
                Fmt.dayMonth(g.start), Fmt.dayMonth(g.end), Fmt.rub(g.price))
        }
    }
}

/**
 * GOAL is tested before NOW, so a step that is both uses the goal color. In any state other than
 * AFTER, the current step and later steps (or every step when current is negative) become CUT when
 * the cutoff is positive, the price is at or below it, and the step is not the first. Otherwise
 * they become PLAIN, and all remaining steps are PAST. Example: current=2, cutoff=500. Step 1 is
 * PAST, step 3 at 600 is PLAIN, step 4 at 450 is CUT.
 */
private fun barKind(plan: PpPlan, i: Int, price: Double): BarKind = when {
    i == plan.goal -> BarKind.GOAL
    i == plan.current -> BarKind.NOW
    plan.state != PlanState.AFTER && (plan.current < 0 || i >= plan.current) -> {
        val cut = plan.cutoff > 0 && price <= plan.cutoff && i > 0
        if (cut) BarKind.CUT else BarKind.PLAIN
    }
    else -> BarKind.PAST
}

/**
 * GOAL uses the metal color, which is also used for the limit line and for both goal and limit
 * legend swatches.
 */
private fun barColor(k: BarKind): Color = when (k) {
    BarKind.PAST -> Palette.ladderPast
    BarKind.NOW -> Palette.accent
    BarKind.GOAL -> Palette.metal
    BarKind.CUT -> Palette.ladderCut
    BarKind.PLAIN -> Palette.soft
}

/** Ценовой ладдер: по балке на каждую ступень, высота пропорциональна цене,
 * пунктир — лимит цены, под балками номера ступеней, внизу легенда. */
@Composable
fun PriceLadder(plan: PpPlan, mini: Boolean, modifier: Modifier = Modifier) {
    // The measurer is remembered across recompositions and lays out the price labels inside the
    // Canvas.
    val measurer = androidx.compose.ui.text.rememberTextMeasurer()
    val priceStyle = MaterialTheme.typography.labelSmall.copy(color = Palette.ink, fontWeight = FontWeight.SemiBold)
    val pastStyle = priceStyle.copy(color = Palette.muted, fontWeight = FontWeight.Medium)
    // The first() call below and ladderNote's last() both throw on an empty list, so n is at least
    // 1 in practice.
    val n = plan.steps.size
    // Много ступеней — балки и промежутки уже.
    val dense = n > 8
    // The same gapDp spaces the canvas bars and the axis row, keeping the numbers under their
    // bars. dense takes priority over mini.
    val gapDp = when {
        dense -> 4.dp
        mini -> 6.dp
        else -> 8.dp
    }
    // Масштаб по цене первой ступени.
    val top = plan.steps.first().price.takeIf { it > 0 } ?: 1.0
    val description = stringResource(R.string.ladder_cd, n, ladderNote(plan))
    Column(
        modifier.semantics(mergeDescendants = false) { contentDescription = description },
        horizontalAlignment = Alignment.Start,
    ) {
        Canvas(Modifier.fillMaxWidth().height(if (mini) 118.dp else 168.dp)) {
            // The 22dp headroom leaves room for labels above the tallest bar. A bar priced at top
            // reaches exactly plotH. A higher price would rise into the headroom. Any bar is at
            // least 2dp tall.
            val headroom = 22.dp.toPx()
            val gap = gapDp.toPx()
            // n bars and n−1 gaps fill the width: width 300px, n=5, gap 16px gives (300−64)/5 =
            // 47.2px per bar.
            val w = (size.width - gap * (n - 1)) / n
            val plotH = size.height - headroom
            val radius = (
                when {
                    dense -> 4.dp
                    mini -> 5.dp
                    else -> 7.dp
                }
                ).toPx()
            // Верх балки для цены, не ниже минимальной высоты 2dp.
            fun barTop(price: Double): Float =
                size.height - kotlin.math.max(2.dp.toPx(), (price / top * plotH).toFloat())
            // The ratio is capped at 1, so a limit above the first price is drawn at the plot top.
            // Example: top 1000, limit 600, plotH 100, height 122 gives y = 62. limitY is null
            // without a positive limit, which suppresses the dashed line.
            val limitY = if (plan.limit > 0) {
                size.height - (kotlin.math.min(1.0, plan.limit / top) * plotH).toFloat()
            } else {
                null
            }
            // Балки.
            plan.steps.forEach { s ->
                val x = s.index * (w + gap)
                // Only the top corners are rounded, and the bottom sits on the canvas edge. x
                // comes from s.index, not from the position in the list.
                val path = androidx.compose.ui.graphics.Path().apply {
                    addRoundRect(RoundRect(x, barTop(s.price), x + w, size.height,
                        CornerRadius(radius), CornerRadius(radius),
                        CornerRadius.Zero, CornerRadius.Zero))
                }
                drawPath(path, barColor(barKind(plan, s.index, s.price)))
            }
            // База; потолок-пунктир поверх.
            drawLine(Palette.line, Offset(0f, size.height - 0.5f),
                Offset(size.width, size.height - 0.5f), strokeWidth = 1.dp.toPx())
            // The dash is drawn after the bars and the base line, so it stays visible across them.
            if (limitY != null) {
                drawLine(Palette.metal, Offset(0f, limitY), Offset(size.width, limitY),
                    strokeWidth = 2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(
                        floatArrayOf(6.dp.toPx(), 4.dp.toPx())))
            }
            // Цены над балками: в мини-режиме только текущая и целевая,
            // иначе все при n <= 5, а при большем — ещё первая и последняя.
            for (step in plan.steps) {
                // Example: full mode, n=8, current=3, goal=5 labels steps 0, 3, 5 and 7. In mini
                // mode only current and goal are labeled.
                val show = if (mini) {
                    step.index == plan.current || step.index == plan.goal
                } else {
                    n <= 5 || step.index == plan.current || step.index == plan.goal ||
                        step.index == 0 || step.index == n - 1
                }
                if (!show) continue
                val k = barKind(plan, step.index, step.price)
                val x = step.index * (w + gap)
                val tl = measurer.measure(Fmt.short(step.price),
                    style = if (k == BarKind.PAST || k == BarKind.CUT) pastStyle else priceStyle)
                // The label is centered over the bar and kept inside the canvas. The inner max
                // keeps the upper bound from falling below 0 when the label is wider than the
                // canvas, since coerceIn throws on an inverted range.
                val left = (x + w / 2 - tl.size.width / 2).coerceIn(0f,
                    kotlin.math.max(0f, size.width - tl.size.width))
                val padPx = 3.dp.toPx()
                // The label sits 3dp above its bar's top and is clamped to the canvas top.
                val labelTop = kotlin.math.max(0f, barTop(step.price) - tl.size.height - padPx)
                // The card-colored backing is painted before the text and extends padPx on each
                // side, so a dashed line beneath the label is hidden.
                drawRoundRect(Palette.card, // подложка под подписью цены
                    topLeft = Offset(left - padPx, labelTop),
                    size = Size(tl.size.width + padPx * 2, tl.size.height.toFloat()),
                    cornerRadius = CornerRadius(4.dp.toPx()))
                drawText(tl, topLeft = Offset(left, labelTop))
            }
        }
        // Под балками — номер ступени и (в полном режиме при n <= 6) дата
        // начала; в мини-режиме при n > 12 подписи скрыты.
        val showAxis = !(mini && n > 12)
        // The axis row is hidden only in mini mode with more than 12 steps.
        if (showAxis) {
            Row(Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(gapDp)) {
                plan.steps.forEach { s ->
                    val cur = s.index == plan.current
                    // weight 1f with the same gap gives each column the bar width computed in the
                    // canvas.
                    Column(Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("${s.index + 1}", color = if (cur) Palette.accent else Palette.ink,
                            style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.SemiBold),
                            textAlign = TextAlign.Center)
                        // Start dates appear only in full mode with at most 6 steps.
                        if (!mini && n <= 6) {
                            Text(Fmt.dayMonth(s.start),
                                color = if (cur) Palette.accent else Palette.muted,
                                style = MaterialTheme.typography.labelSmall, maxLines = 1)
                        }
                    }
                }
            }
        }
        LadderLegend(plan, Modifier.padding(top = 8.dp))
    }
}

/** Легенда ладдера. */
@Composable
private fun LadderLegend(plan: PpPlan, modifier: Modifier = Modifier) {
    FlowRow(modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The past entry appears only while the plan is ON and at least one step precedes the
        // current one.
        if (plan.state == PlanState.ON && plan.current > 0) {
            LegendItem(Palette.ladderPast, stringResource(R.string.ladder_leg_past))
        }
        if (plan.current >= 0) {
            LegendItem(Palette.accent, stringResource(R.string.ladder_leg_now))
        }
        if (plan.goal >= 0) {
            LegendItem(Palette.metal, stringResource(R.string.ladder_leg_goal))
        }
        // The limit entry is drawn as a dashed-line sample, matching the dashed line on the chart.
        if (plan.limit > 0) {
            LegendItem(Palette.metal, stringResource(R.string.ladder_leg_limit, Fmt.rub(plan.limit)),
                line = true)
        }
    }
}

/**
 * Draws a swatch followed by muted text; line picks a dash sample instead of a square.
 */
@Composable
private fun LegendItem(color: Color, text: String, line: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp)) {
        if (line) {
            // strokeWidth equals the 2dp canvas height, so the dash fills the whole strip.
            Canvas(Modifier.width(14.dp).height(2.dp)) {
                drawLine(color, Offset(0f, size.height / 2), Offset(size.width, size.height / 2),
                    strokeWidth = size.height,
                    pathEffect = PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 2.dp.toPx())))
            }
        } else {
            Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
        }
        Text(text, color = Palette.muted, style = MaterialTheme.typography.labelSmall)
    }
}

/** «N дней» с правильной формой множественного числа. */
@Composable
fun daysWord(days: Int): String = pluralStringResource(R.plurals.days, days, days)
