/*
 * Inserts a no-break space before each group of three characters counted from the right end, and
 * maps cursor offsets in both directions so the edited text itself stays unformatted.
 */
package ru.jallario.app.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Разделяет разряды числа неразрывным пробелом («1 500») и пересчитывает
 * позиции курсора между исходным и отображаемым текстом.
 */
object ThousandsTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val digits = text.text
        val len = digits.length
        val out = StringBuilder()
        // A separator goes before index i when len - i is a multiple of three; for len 7 that is
        // before indices 1 and 4, giving "1 234 567".
        digits.forEachIndexed { i, c ->
            if (i > 0 && (len - i) % 3 == 0) out.append('\u00A0') // NBSP
            out.append(c)
        }
        val mapping =
            object : OffsetMapping {
                // Both the incoming and the resulting offsets are clamped, so out-of-range values
                // stay inside the two texts.
                override fun originalToTransformed(offset: Int): Int =
                    transformedOffset(len, offset.coerceIn(0, len)).coerceIn(0, out.length)
                // Scans upward for the largest original offset whose transformed position is at
                // most offset; transformed 2 in "1 500" gives original 1.
                override fun transformedToOriginal(offset: Int): Int {
                    var o = 0
                    while (o < len && transformedOffset(len, o + 1) <= offset) o++
                    return o
                }
            }
        return TransformedText(AnnotatedString(out.toString()), mapping)
    }

    private fun transformedOffset(len: Int, offset: Int): Int {
        var separators = 0
        // Counts the separators before original offset. For "1500", offset = 4 gives 4 + 1 = 5, the
        // length of "1 500".
        for (i in 1 until minOf(offset + 1, len)) if ((len - i) % 3 == 0) separators++
        return offset + separators
    }
}
