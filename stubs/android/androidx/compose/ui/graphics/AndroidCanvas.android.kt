/*
 * Stands in for Android Compose's Canvas.nativeCanvas, which Coil's android bytecode names
 * (AndroidCanvas_androidKt.getNativeCanvas) for images that are neither bitmaps nor drawables.
 * Desktop Compose draws on Skia, so there is no android.graphics.Canvas behind its canvas; the app
 * loads only bitmaps, which never reach this.
 */
@file:JvmName("AndroidCanvas_androidKt")

package androidx.compose.ui.graphics

val Canvas.nativeCanvas: android.graphics.Canvas
    get() = throw UnsupportedOperationException("no android.graphics.Canvas behind a desktop Compose canvas")
