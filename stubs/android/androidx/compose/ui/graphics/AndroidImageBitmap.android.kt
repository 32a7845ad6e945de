/*
 * Stands in for Android Compose's Bitmap.asImageBitmap(), which desktop Compose (the served build
 * this project compiles against) does not have; the app (captcha) and Coil's android bytecode
 * (AndroidImageBitmap_androidKt.asImageBitmap) call it. The pixels go over as PNG into a Skia image.
 */
@file:JvmName("AndroidImageBitmap_androidKt")

package androidx.compose.ui.graphics

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream
import org.jetbrains.skia.Image

fun Bitmap.asImageBitmap(): ImageBitmap {
    val png = ByteArrayOutputStream()
    compress(Bitmap.CompressFormat.PNG, 100, png)
    return Image.makeFromEncoded(png.toByteArray()).toComposeImageBitmap()
}
