/*
 * Builds the app's shared objects once, in declaration order. Its single OkHttp client is used by
 * both the API and images, and it carries the session cookie jar and fixed headers. The repository
 * reports agenda changes through a callback that reschedules reminders. openLotRequest passes
 * lot-open requests from the activity to the UI.
 */
package ru.jallario.app

import android.content.Context

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

import ru.jallario.app.data.Api
import ru.jallario.app.data.ClubRepository
import ru.jallario.app.data.DataCache
import ru.jallario.app.data.Prefs
import ru.jallario.app.data.SessionCookieJar
import ru.jallario.app.data.SessionStore
import ru.jallario.app.notify.ReminderScheduler

class AppContainer(context: Context) {

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Адрес API; системное свойство jallario.api (тесты, стенд) заменяет адрес сборки. */
    val apiBase: String = System.getProperty("jallario.api") ?: BuildConfig.API_BASE
    /**
     * Cookies are bound to the API host only. toHttpUrl throws if apiBase is not a valid http(s)
     * URL, and then the container cannot be built.
     */
    val cookies = SessionCookieJar(apiBase.toHttpUrl().host, SessionStore(context))

    /**
     * The call timeout of 40 s caps the whole call, even when the connect (15 s) and read (25 s)
     * limits are not reached.
     */
    val http: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookies)
        .addInterceptor { chain ->
            val req = chain.request().newBuilder()
                .header("User-Agent", "Torgi127Android/${BuildConfig.VERSION_NAME}")
                .header("X-Requested-With", "ru.jallario.app")
                .build()
            chain.proceed(req)
        }
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .callTimeout(40, TimeUnit.SECONDS)
        .build()

    val prefs = Prefs(context)
    /**
     * Declared before repository, so reminders is already set by the time the agenda callback
     * reads it.
     */
    val reminders = ReminderScheduler(context, prefs)
    val repository = ClubRepository(
        api = Api(http, apiBase),
        cookies = cookies,
        prefs = prefs,
        cache = DataCache(context),
        scope = appScope,
        onAgendaChanged = { lots, lessons, full -> reminders.reschedule(lots, lessons, full) },
    )

    // Из интента (MainActivity.handleIntent) — попросить UI открыть экран лота.
    val openLotRequest = MutableStateFlow<Long?>(null)
}
