/*
 * Stands in for androidx.activity's ComponentActivity, enableEdgeToEdge and SystemBarStyle.
 * The served androidx.activity AAR is built against Android Compose and the Android lifecycle
 * builds, which cannot sit beside the desktop Compose build this project compiles against; only
 * the members the app calls are here.
 */
package androidx.activity

import android.app.Activity
import android.os.Bundle
import androidx.compose.runtime.Composable
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/**
 * An [Activity] that is a [LifecycleOwner] (its lifecycle follows the Activity callbacks) and a
 * [ViewModelStoreOwner] (the store is cleared on destroy unless the configuration is changing).
 * `setContent` keeps the composable content in [composeContent] for a host to compose.
 */
open class ComponentActivity : Activity(), LifecycleOwner, ViewModelStoreOwner {
    // Unsafe: the Activity callbacks come on the Android main thread, while desktop lifecycle
    // would insist on the Swing thread of Dispatchers.Main.
    private val registry = LifecycleRegistry.createUnsafe(this)
    override val lifecycle: Lifecycle get() = registry
    override val viewModelStore = ViewModelStore()

    /** The content given to `setContent`, with the activity's locals provided; null before. */
    var composeContent: (@Composable () -> Unit)? = null

    private val permissionCallbacks = HashMap<Int, (IntArray) -> Unit>()
    private var nextRequestCode = 1

    /** Registers [callback] for the answer to a permission request; returns its request code. */
    internal fun awaitPermissionResult(callback: (IntArray) -> Unit): Int {
        val code = nextRequestCode++
        permissionCallbacks[code] = callback
        return code
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val callback = permissionCallbacks.remove(requestCode)
        if (callback != null) callback(grantResults)
        else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        registry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE)
    }

    override fun onStart() {
        super.onStart()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        registry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    override fun onPause() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        registry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        if (!isChangingConfigurations) viewModelStore.clear()
        super.onDestroy()
    }
}

/** The colours of one system bar; only the light style is used. */
class SystemBarStyle private constructor(internal val scrim: Int, internal val darkScrim: Int) {
    companion object {
        @JvmStatic
        fun light(scrim: Int, darkScrim: Int): SystemBarStyle = SystemBarStyle(scrim, darkScrim)
    }
}

/** Draws the content behind the system bars and gives the bars the styles' scrims. */
@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(statusBarStyle: SystemBarStyle, navigationBarStyle: SystemBarStyle) {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
}
