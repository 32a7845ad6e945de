/*
 * Stands in for androidx.activity.compose: setContent, rememberLauncherForActivityResult and
 * ManagedActivityResultLauncher. The served activity-compose AAR needs Android Compose (a
 * ComposeView in the window); here setContent only keeps the content on the activity, for a
 * headless host to compose, and results arrive through the activity's permission callback.
 */
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

/**
 * Keeps [content] in [ComponentActivity.composeContent], wrapped so that LocalContext,
 * LocalLifecycleOwner and LocalViewModelStoreOwner are this activity.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    composeContent = {
        CompositionLocalProvider(
            LocalContext provides activity,
            LocalLifecycleOwner provides activity,
            LocalViewModelStoreOwner provides activity,
            content = content,
        )
    }
}

/** Starts [contract] for an input; the answer goes to the onResult of the composition. */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val activity: ComponentActivity,
    private val contract: () -> ActivityResultContract<I, O>,
    private val onResult: (O) -> Unit,
) {
    fun launch(input: I) {
        val c = contract()
        // A result known at once (a permission already granted) is delivered without asking.
        val known = c.getSynchronousResult(activity, input)
        if (known != null) {
            onResult(known)
            return
        }
        val code = activity.awaitPermissionResult { grantResults -> onResult(c.parseResult(grantResults)) }
        c.start(activity, input, code)
    }
}

@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val activity = LocalContext.current as ComponentActivity
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    return remember(activity) {
        ManagedActivityResultLauncher(activity, { currentContract.value }, { currentOnResult.value(it) })
    }
}
