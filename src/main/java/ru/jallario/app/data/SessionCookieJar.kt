package ru.jallario.app.data

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/** Cookie сессии на диске (SharedPreferences), чтобы вход переживал перезапуск приложения. */
class SessionStore(context: Context) {
    private val sp = context.getSharedPreferences("session", Context.MODE_PRIVATE)

    fun read(): List<String> = sp.getStringSet(KEY, emptySet()).orEmpty().toList()

    fun write(cookies: List<String>) {
        sp.edit().putStringSet(KEY, cookies.toSet()).commit()
    }

    private companion object {
        const val KEY = "cookies"
    }
}

/**
 * Cookie-jar только для хоста API [host]: cookie других хостов не сохраняются и не отправляются.
 */
class SessionCookieJar(private val host: String, private val store: SessionStore) : CookieJar {
    private val origin = HttpUrl.Builder().scheme("https").host(host).build()
    private var cookies: List<Cookie> = store.read().mapNotNull { Cookie.parse(origin, it) }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        if (url.host != host) return
        // A newer cookie replaces the one of the same name; an expired one (logout) removes it.
        val names = cookies.map { it.name }.toSet()
        this.cookies = (this.cookies.filter { it.name !in names } + cookies).filter { it.expiresAt > now() }
        store.write(this.cookies.map { it.toString() })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> =
        if (url.host != host) emptyList() else cookies.filter { it.expiresAt > now() && it.matches(url) }

    /** Есть ли живая cookie сессии. */
    @Synchronized
    fun hasSession(): Boolean = cookies.any { it.expiresAt > now() }

    @Synchronized
    fun clear() {
        cookies = emptyList()
        store.write(emptyList())
    }

    private fun now() = System.currentTimeMillis()
}
