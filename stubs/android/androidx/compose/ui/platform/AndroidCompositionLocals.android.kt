/*
 * Stands in for Android Compose's LocalContext, which desktop Compose (the served build this
 * project compiles against) does not have. The JVM file name is the one Coil's android bytecode
 * calls (AndroidCompositionLocals_androidKt.getLocalContext).
 */
@file:JvmName("AndroidCompositionLocals_androidKt")

package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/** The Context of the composition: the activity, provided by androidx.activity.compose.setContent. */
val LocalContext: ProvidableCompositionLocal<Context> =
    staticCompositionLocalOf { error("CompositionLocal LocalContext not present") }
