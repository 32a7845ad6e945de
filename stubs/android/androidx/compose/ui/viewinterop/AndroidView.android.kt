/*
 * Stands in for Android Compose's AndroidView, which desktop Compose (the served build this project
 * compiles against) does not have. It creates the view once with the composition's Context, applies
 * [update], and takes its place in the layout as a plain placeholder. While it is composed the view is
 * listed in [composedViews], where the device stand-in finds it (a phone would show it).
 */
package androidx.compose.ui.viewinterop

import android.content.Context
import android.view.View
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/** The views of the AndroidViews composed now (touched on the UI thread only). */
val composedViews = mutableSetOf<View>()

@Composable
fun <T : View> AndroidView(factory: (Context) -> T, modifier: Modifier = Modifier, update: (T) -> Unit = {}) {
    val context = LocalContext.current
    val view = remember { factory(context) }
    DisposableEffect(view) {
        composedViews += view
        onDispose { composedViews -= view }
    }
    SideEffect { update(view) }
    Box(modifier)
}
