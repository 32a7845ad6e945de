/*
 * Stands in for Android Compose's stringResource, pluralStringResource and painterResource(Int),
 * which desktop Compose (the served build this project compiles against) does not have. They read
 * the app's real resources through LocalContext.
 */
@file:JvmName("Resources_androidKt")

package androidx.compose.ui.res

import android.content.res.Resources
import androidx.annotation.DrawableRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalContext
import org.jetbrains.skia.Image

@Composable
@ReadOnlyComposable
private fun resources(): Resources = LocalContext.current.resources

@Composable
@ReadOnlyComposable
fun stringResource(@StringRes id: Int): String = resources().getString(id)

@Composable
@ReadOnlyComposable
fun stringResource(@StringRes id: Int, vararg formatArgs: Any): String = resources().getString(id, *formatArgs)

@Composable
@ReadOnlyComposable
fun pluralStringResource(@PluralsRes id: Int, count: Int): String = resources().getQuantityString(id, count)

@Composable
@ReadOnlyComposable
fun pluralStringResource(@PluralsRes id: Int, count: Int, vararg formatArgs: Any): String =
    resources().getQuantityString(id, count, *formatArgs)

/** A bitmap drawable (PNG) of the app, decoded once per id. */
@Composable
fun painterResource(@DrawableRes id: Int): Painter {
    val res = resources()
    return remember(res, id) {
        val bytes = res.openRawResource(id).use { it.readBytes() }
        BitmapPainter(Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
