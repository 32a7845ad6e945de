/*
 * Stands in for Android Compose's Font(resId, weight) loading a font of the app's res/font. Desktop
 * Compose has the common Font(resId, ...) too, but its font loader rejects that kind of font; this
 * two-argument overload (preferred over the common one, which would need its default style) reads
 * the file through the app's resources when the text is first laid out.
 */
@file:JvmName("AndroidResourceFont_androidKt")

package androidx.compose.ui.text.font

import android.app.ActivityThread
import androidx.annotation.FontRes

fun Font(@FontRes resId: Int, weight: FontWeight): Font =
    androidx.compose.ui.text.platform.Font(
        identity = "res-font-$resId",
        getData = { ActivityThread.currentApplication().resources.openRawResource(resId).use { it.readBytes() } },
        weight = weight,
    )
