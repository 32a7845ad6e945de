/*
 * Stand-in for the phone and its screen: no Android device or emulator can run here. It starts the
 * club server stand-in (stubs/server), points the app at it, lets Robolectric create App and
 * MainActivity, and hosts the activity's composition in a headless Compose scene (Compose's desktop
 * test host), where taps, typing and back reach it as a person's would. Tests and DeviceMain use it.
 */
package ru.jallario.stubs.device

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.viewinterop.composedViews
import androidx.navigationevent.NavigationEventInput
import androidx.navigationevent.compose.LocalNavigationEventDispatcherOwner
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import androidx.datastore.preferences.core.edit
import ru.jallario.app.data.store
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import ru.jallario.app.App
import ru.jallario.app.AppContainer
import ru.jallario.app.MainActivity
import ru.jallario.app.R
import ru.jallario.stubs.server.ClubServer

/** The club server stand-in; the app is pointed at it before App is created. */
object Host {
    private var current: ClubServer? = null

    val server: ClubServer get() = current ?: fresh()

    /** A new server from the seed (the earlier one stops); Apps created from now on call it. */
    fun fresh(): ClubServer {
        current?.stop()
        return ClubServer().start().also {
            current = it
            System.setProperty("jallario.api", it.base)
        }
    }
}

@OptIn(ExperimentalTestApi::class, ExperimentalComposeUiApi::class)
class Device(
    private val controller: ActivityController<MainActivity>,
    private val ui: DesktopComposeUiTest,
    private val backInput: BackInput = BackInput(),
) {
    val activity: ComponentActivity get() = controller.get()
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The app's string [id], as the screen shows it. */
    fun str(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Types the shown captcha's code, as a person reads it off the image. */
    fun solveCaptcha() {
        ui.waitUntil(timeoutMillis = 15_000) {
            ui.onAllNodes(hasContentDescription(str(R.string.login_captcha_image))).fetchSemanticsNodes().isNotEmpty()
        }
        type(str(R.string.login_captcha_answer), Host.server.lastCaptcha()!!)
    }

    /** From the start screen or the login screen: signs in with e-mail, password and the captcha. */
    fun logIn(email: String, password: String) {
        if (!has(str(R.string.login_email))) tap(str(R.string.start_login))
        type(str(R.string.login_email), email)
        type(str(R.string.login_password), password)
        solveCaptcha()
        tap(str(R.string.login_submit))
    }

    /** Texts on screen, top to bottom, with the labels and contents of input fields. */
    fun texts(): List<String> {
        ui.waitForIdle()
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += "[${it.text}]" }
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        ui.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    fun has(text: String): Boolean =
        ui.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [text] shows (network calls run on other threads). */
    fun waitFor(text: String, timeoutMs: Long = 15_000) {
        try {
            ui.waitUntil(timeoutMillis = timeoutMs) { has(text) }
        } catch (e: Throwable) {
            throw AssertionError("\"$text\" not on screen; it shows: ${texts()}", e)
        }
    }

    fun waitGone(text: String, timeoutMs: Long = 15_000) = ui.waitUntil(timeoutMillis = timeoutMs) { !has(text) }

    /** Taps the [index]-th element showing [text] (whole text first, else a part of one). */
    fun tap(text: String, index: Int = 0) {
        waitFor(text)
        val exact = ui.onAllNodes(hasText(text))
        val nodes = if (exact.fetchSemanticsNodes().isNotEmpty()) exact else ui.onAllNodes(hasText(text, substring = true))
        val node = nodes[index]
        runCatching { node.performScrollTo() }
        node.performClick()
        ui.waitForIdle()
    }

    /** Types [value] into the field whose label or hint shows [label]. */
    fun type(label: String, value: String) {
        waitFor(label)
        val field = ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true))[0]
        runCatching { field.performScrollTo() }
        field.performTextReplacement(value)
        ui.waitForIdle()
    }

    /** The system back, as the phone's back gesture delivers it to the app's back handlers. */
    fun back() {
        ui.runOnUiThread { backInput.back() }
        ui.waitForIdle()
    }

    fun hasIcon(description: String): Boolean = ui.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the icon button whose content description is [description]. */
    fun tapIcon(description: String) {
        ui.waitUntil(timeoutMillis = 15_000) { hasIcon(description) }
        val node = ui.onAllNodes(hasContentDescription(description))[0]
        runCatching { node.performScrollTo() }
        node.performClick()
        ui.waitForIdle()
    }

    /** Taps the [index]-th switch (or checkbox) on screen, top to bottom. */
    fun toggle(index: Int) {
        val node = ui.onAllNodes(isToggleable())[index]
        runCatching { node.performScrollTo() }
        node.performClick()
        ui.waitForIdle()
    }

    fun pause(ms: Long) {
        ui.mainClock.advanceTimeBy(ms)
        Thread.sleep(ms)
        ui.waitForIdle()
    }

    /**
     * Gives the UI thread a Looper (toasts need one). AWT ends its event thread after a second with
     * no events and starts a new one on the next, so a session that waits for its user calls it again.
     */
    fun prepareUiLooper() = ui.runOnUiThread { if (Looper.myLooper() == null) Looper.prepare() }

    /** Writes what the screen shows as a PNG. */
    fun shot(file: File) {
        file.absoluteFile.parentFile?.mkdirs()
        ImageIO.write(ui.captureToImage().toAwtImage(), "png", file)
    }

    /** The text of the last toast shown, if any. */
    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    /** Activities the app asked to start (links opened in the in-app browser), oldest first. */
    fun opened(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** The alarms set, earliest first. */
    fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtMs }

    /** The addresses that the web views on screen were told to load last. */
    fun webPages(): List<String?> = ui.runOnUiThread { composedViews.filterIsInstance<WebView>().map { shadowOf(it).lastLoadedUrl } }

    /** Answers the pending permission request. */
    fun answerPermission(granted: Boolean) {
        val req = shadowOf(activity).lastRequestedPermission ?: return
        if (granted) shadowOf(app).grantPermissions(*req.requestedPermissions)
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(req.requestedPermissions.size) { result })
        ui.waitForIdle()
    }

    /** Delivers [intent] to the running activity, as a tapped notification does. */
    fun newIntent(intent: Intent) {
        controller.newIntent(intent)
        ui.waitForIdle()
    }

    companion object {
        /** The app starts again, as after the process was killed: App.onCreate builds a new container. */
        fun restart() {
            endAppWork()
            (RuntimeEnvironment.getApplication() as App).onCreate()
        }

        /**
         * Ends the work of the App's container as the end of its process does: its scope is cancelled
         * and what still runs is waited for. On a phone no code of a killed process runs on; here it
         * would, into the next App or into Robolectric's reset after the test, which drops queued
         * SharedPreferences writes: a reminder replan caught there kept its Dispatchers.Default thread
         * waiting for good, and with both of a two-core machine's threads so held, no App created
         * later in the JVM left its splash.
         */
        fun endAppWork() {
            val field = AppContainer::class.java.getDeclaredField("appScope").apply { isAccessible = true }
            val scope = field.get((RuntimeEnvironment.getApplication() as App).container) as CoroutineScope
            runBlocking { scope.coroutineContext.job.cancelAndJoin() }
        }

        /**
         * Robolectric's native graphics looks up its JNI classes once, on first use, with the JNIEnv
         * of whichever thread stored it last; two threads decoding first at once (Coil's, the
         * captcha's on the UI thread) abort the VM now and then ("JniConstants: Class not found").
         * A tiny decode from a file here, on the main thread, makes that lookup before any of them.
         */
        private fun warmUpGraphics() {
            val file = File.createTempFile("warm-up", ".png")
            val bitmap = android.graphics.Bitmap.createBitmap(2, 2, android.graphics.Bitmap.Config.ARGB_8888)
            file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
            android.graphics.ImageDecoder.decodeBitmap(android.graphics.ImageDecoder.createSource(file))
            bitmap.copyPixelsToBuffer(java.nio.ByteBuffer.allocate(16))
            file.delete()
        }

        const val WIDTH = 412
        const val HEIGHT = 915

        /**
         * Starts MainActivity (with [intent], if any) on a phone-sized screen and runs [block] on it.
         * The app's preferences stay for a later run in the same test ([DeviceTest] clears them after it).
         */
        fun run(intent: Intent? = null, block: Device.() -> Unit) {
            Host.server
            warmUpGraphics()
            // Coil keeps its image loader in a static, which outlives the App of an earlier test (and
            // that App's cookies): this run's App makes its own, as a fresh process would.
            coil3.SingletonImageLoader.reset()
            val controller = if (intent == null) Robolectric.buildActivity(MainActivity::class.java)
            else Robolectric.buildActivity(MainActivity::class.java, intent)
            controller.setup()
            val activity = controller.get()
            // As on a phone, effects run on the UI thread (a queued dispatcher, not whichever thread
            // resumes them), and that thread has a Looper (toasts need one).
            runDesktopComposeUiTest(WIDTH, HEIGHT, effectContext = StandardTestDispatcher()) {
                val back = BackInput()
                setContent {
                    // The test scene has no Escape-to-back input (only a window has): one is added here.
                    val dispatcher = LocalNavigationEventDispatcherOwner.current?.navigationEventDispatcher
                    DisposableEffect(dispatcher) { dispatcher?.addInput(back); onDispose { dispatcher?.removeInput(back) } }
                    activity.composeContent!!()
                }
                Device(controller, this, back).apply { prepareUiLooper() }.block()
            }
            controller.pause().stop().destroy()
        }
    }
}

/** The back gesture's input to the app's navigation-event dispatcher. */
class BackInput : NavigationEventInput() {
    fun back() = dispatchOnBackCompleted()
}

/**
 * Base of the tests that run the app on the device: each test class gets a server stand-in fresh
 * from the seed, started before Robolectric creates the class's first App, which then points at it.
 */
abstract class DeviceTest {
    /** The test's App ends as its process would; the preferences store, which outlives it, is cleared. */
    @After
    fun endApp() {
        Device.endAppWork()
        runBlocking { RuntimeEnvironment.getApplication().store.edit { it.clear() } }
    }

    companion object {
        @JvmStatic
        @org.junit.BeforeClass
        fun startServer() {
            Host.fresh()
        }
    }
}
