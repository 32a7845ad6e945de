/*
 * Provides the shared building blocks of the screens: cards, text rows, badges, buttons, a text
 * field, a segmented switch, a top bar and small marks. Both AppCard overloads funnel into the
 * private CardColumn, MessageCard builds on AppCard and SecondaryButton, and ErrorCard builds on
 * MessageCard, so a change to CardColumn reaches all of them. None of the blocks keeps state;
 * every interaction is reported through the given callbacks.
 */
package ru.jallario.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import ru.jallario.app.R
import ru.jallario.app.data.ErrKind
import ru.jallario.app.ui.theme.Palette

// Общие элементы экранов. Карточки белые со скруглением и тонкой рамкой на фоне paper, текст
// берёт стили темы (Montserrat в заголовках, Golos в остальном).

/** Карточка-колонка. */
@Composable
fun AppCard(
    onClick: (() -> Unit)? = null,
    containerColor: Color = Palette.card,
    borderColor: Color = Palette.line,
    padding: Dp = 16.dp,
    spacing: Dp = 8.dp,
    elevation: Dp = 1.dp,
    content: @Composable ColumnScope.() -> Unit,
) = CardColumn(onClick, containerColor, borderColor, PaddingValues(padding), spacing, elevation, content)

/** Та же карточка с неравными отступами внутри. */
@Composable
fun AppCard(
    containerColor: Color,
    borderColor: Color,
    padding: PaddingValues,
    content: @Composable ColumnScope.() -> Unit,
) = CardColumn(null, containerColor, borderColor, padding, 8.dp, 1.dp, content)

/**
 * Both AppCard overloads end here; the click handler is added only when onClick is given, so plain
 * cards get no ripple or click semantics.
 */
@Composable
private fun CardColumn(
    onClick: (() -> Unit)?,
    containerColor: Color,
    borderColor: Color,
    padding: PaddingValues,
    spacing: Dp,
    elevation: Dp,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One shape serves shadow, clip and border, so all three follow the same 16dp corners.
    val shape = RoundedCornerShape(16.dp)
    // Modifier order matters: the shadow is drawn before clipping so it stays outside the card,
    // clip precedes background so the fill is rounded, the border is drawn over the fill, and
    // clickable comes before padding so the whole card, padding included, takes taps. Padding last
    // insets the content inside the border.
    Column(
        Modifier.fillMaxWidth().shadow(elevation, shape).clip(shape).background(containerColor)
            .border(1.dp, borderColor, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(padding),
        verticalArrangement = Arrangement.spacedBy(spacing),
        content = content,
    )
}

/** Мелкая приглушённая подпись. */
@Composable
fun Caption(text: String, modifier: Modifier = Modifier, color: Color = Palette.muted) {
    Text(text, modifier, color = color, style = MaterialTheme.typography.bodySmall)
}

/** Бейдж с текстом в цветах тона. */
@Composable
fun Chip(text: String, tone: Tone = Tone.ACCENT, modifier: Modifier = Modifier) {
    // This when has no else branch, so it compiles only while it covers every Tone value; each
    // branch yields a background and text colour pair.
    val (bg, fg) = when (tone) {
        Tone.ACCENT -> Palette.accentTint to Palette.accent
        Tone.GREEN -> Palette.greenTint to Palette.green
        Tone.RED -> Palette.redTint to Palette.red
        Tone.WARN -> Palette.warnTint to Palette.warn
        // NEUTRAL is the one tone whose text uses the shared muted colour instead of a colour of
        // its own.
        Tone.NEUTRAL -> Palette.neutral to Palette.muted
    }
    // Clip then background gives a rounded tint, and padding after the background keeps the tint
    // behind the inner space; text longer than one line is cut off.
    Text(
        text,
        modifier.clip(RoundedCornerShape(8.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg,
        style = MaterialTheme.typography.labelMedium,
        maxLines = 1,
    )
}

/**
 * Строка «подпись — значение» с разделителем под ней (кроме [last]). A null value shows a dash;
 * [strong] makes the value bold, [accent] colours it.
 */
@Composable
fun InfoRow(
    label: String,
    value: String?,
    last: Boolean = false,
    strong: Boolean = false,
    accent: Boolean = false,
    valueColor: Color = if (accent) Palette.accent else Palette.ink,
) {
    val type = MaterialTheme.typography
    Column(Modifier.fillMaxWidth()) {
        // Label and value split the width left after the 12dp gap: the label always takes its
        // half, while the value, weighted with fill false, takes at most the other half and wraps
        // inside it. On a 300dp row each gets up to 144dp.
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(label, Modifier.weight(1f), color = Palette.muted, style = type.bodyMedium)
            Text(
                value ?: "—",
                Modifier.weight(1f, fill = false),
                color = valueColor,
                style = if (strong) type.titleSmall else type.bodyMedium,
                textAlign = TextAlign.End,
            )
        }
        // The divider is skipped for the last row so a list of rows ends without a trailing line.
        if (!last) HorizontalDivider(color = Palette.lineSoft)
    }
}

/** Главная кнопка во всю ширину; пока [loading], она неактивна и крутит индикатор. */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    containerColor: Color = Palette.accent,
    contentColor: Color = Color.White,
) {
    // While loading the button is disabled, so clicks are ignored and the disabled colours apply;
    // the 52dp minimum lets long labels make it taller.
    Button(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 52.dp),
        enabled = !loading,
        shape = RoundedCornerShape(12.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = containerColor,
            contentColor = contentColor,
            disabledContainerColor = Palette.disabled,
            disabledContentColor = Palette.onDisabled,
        ),
    ) {
        if (loading) {
            // The indicator uses the disabled content colour, matching the text, since it only
            // shows while the button is disabled.
            CircularProgressIndicator(Modifier.size(18.dp), color = Palette.onDisabled, strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
}

/** Второстепенная кнопка: белая с рамкой и текстом в акценте. */
@Composable
fun SecondaryButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Unlike PrimaryButton this has no loading state and a 48dp minimum height.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().heightIn(min = 48.dp),
        shape = RoundedCornerShape(12.dp),
        border = BorderStroke(1.dp, Palette.accentLine),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = Palette.card, contentColor = Palette.accent),
    ) {
        Text(text, style = MaterialTheme.typography.labelLarge, textAlign = TextAlign.Center)
    }
}

/** Поле ввода в одну строку. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    suffix: String? = null,
    capitalize: Boolean = true,
) {
    // A null suffix passes a null slot rather than an empty Text; capitalize false turns off
    // sentence capitalisation on the keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label) },
        suffix = suffix?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = visualTransformation,
        keyboardOptions = KeyboardOptions(
            capitalization = if (capitalize) KeyboardCapitalization.Sentences else KeyboardCapitalization.None,
            keyboardType = keyboardType,
        ),
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedBorderColor = Palette.accent,
            unfocusedBorderColor = Palette.field,
            focusedLabelColor = Palette.accent,
            unfocusedLabelColor = Palette.muted,
            focusedContainerColor = Palette.card,
            unfocusedContainerColor = Palette.card,
        ),
    )
}

/** Плашка-предупреждение. */
@Composable
fun Banner(text: String) {
    val shape = RoundedCornerShape(12.dp)
    // The same 12dp shape clips the tint and shapes the border, so both sets of corners match.
    Text(
        text,
        Modifier.fillMaxWidth().clip(shape).background(Palette.warnTint).border(1.dp, Palette.warnLine, shape)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        color = Palette.warn,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** Карточка пустого состояния или ошибки, с кнопкой, если даны [actionLabel] и [onAction]. */
@Composable
fun MessageCard(
    title: String,
    text: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    muted: Boolean = false,
) {
    // A muted card takes the paper colour instead of the card colour; the rest of its look comes
    // from AppCard's defaults.
    AppCard(containerColor = if (muted) Palette.paper else Palette.card) {
        Text(title, color = Palette.ink, style = MaterialTheme.typography.titleSmall)
        Text(text, color = Palette.muted, style = MaterialTheme.typography.bodyMedium)
        // The button shows only when both the label and the handler are given; either one alone is
        // dropped.
        if (actionLabel != null && onAction != null) SecondaryButton(actionLabel, onAction, Modifier.padding(top = 4.dp))
    }
}

/** Ошибка загрузки с повтором: нет связи или сбой сервера. */
@Composable
fun ErrorCard(err: ErrKind, onRetry: () -> Unit) {
    // Any ErrKind other than NETWORK shows the server error texts.
    val network = err == ErrKind.NETWORK
    // The retry label and handler are always passed, so this card always shows its button.
    MessageCard(
        stringResource(if (network) R.string.state_no_connection else R.string.state_server_error),
        stringResource(if (network) R.string.state_no_connection_text else R.string.state_server_error_text),
        stringResource(R.string.action_retry),
        onRetry,
    )
}

/** Переключатель из сегментов; [onChange] получает индекс выбранного. */
@Composable
fun Segmented(items: List<String>, selected: Int, onChange: (Int) -> Unit) {
    // The 3dp inner padding and 3dp gaps leave a strip of track around and between segments;
    // segment corners are 10dp inside the track's 12dp.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Palette.track).padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // A selected index outside the list, such as -1, highlights no segment.
        items.forEachIndexed { i, label ->
            val on = i == selected
            // selectable calls onChange on every tap, so tapping the segment already selected
            // reports its index again.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(if (on) Palette.card else Color.Transparent)
                    .selectable(selected = on, role = Role.Tab) { onChange(i) }
                    .padding(vertical = 9.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) Palette.accent else Palette.muted, style = MaterialTheme.typography.labelLarge, maxLines = 1)
            }
        }
    }
}

/** Индикатор загрузки по центру. */
@Composable
fun LoadingBlock() {
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = Palette.accent, strokeWidth = 3.dp)
    }
}

/** Заголовок раздела. */
@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 8.dp), color = Palette.ink, style = MaterialTheme.typography.titleLarge)
}

/** Верхняя панель с заголовком и, если дан [onBack], кнопкой «назад». */
@Composable
fun TopBar(title: String, onBack: (() -> Unit)?) {
    // The background is set before statusBarsPadding so the paper colour runs under the status
    // bar, and the 56dp height applies below that inset.
    Row(
        Modifier.fillMaxWidth().background(Palette.paper).statusBarsPadding().height(56.dp).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Without onBack a 12dp spacer takes the button's place so the title does not touch the
        // edge.
        if (onBack != null) IconButton(onClick = onBack, content = SlotContents.backIcon)
        else Spacer(Modifier.width(12.dp))
        // The title takes the rest of the row and stays on one line.
        Text(title, Modifier.weight(1f), color = Palette.ink, style = MaterialTheme.typography.titleLarge, maxLines = 1)
    }
}

/** Знак приложения: фигура значка на акцентной плитке. */
@Composable
fun KeyMark(size: Dp) {
    // The corner radius is a quarter of the size, so a 48dp mark gets 12dp corners; with no
    // content description the image carries no spoken label.
    Image(
        painterResource(R.drawable.ic_launcher_foreground),
        contentDescription = null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(Palette.accent),
    )
}

/** Пункт списка с металлической точкой. */
@Composable
fun MetalBullet(text: String) {
    // Top alignment keeps the dot beside the first line when the text wraps; its 8dp top padding
    // lowers it toward that line.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.padding(top = 8.dp).size(8.dp).clip(CircleShape).background(Palette.metal))
        Text(text, color = Palette.ink, style = MaterialTheme.typography.bodyLarge)
    }
}
