package ru.jallario.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ClubRepository(context: Context? = null) {

    internal val api: Api = Api()
    private val cookies = SessionCookieJar(context)
    private val prefs = Prefs(context)
    private val cache = DataCache(context)

    private val scope = CoroutineScope(Dispatchers.Default)

    /** Юзер, ожидающий смены пароля. */
    private var pendingUser: UserInfo? = null

    internal val _auth = MutableStateFlow<Auth>(Auth.Loading)
    private val lots = MutableStateFlow(Remote<List<Lot>>())
    private val lessons = MutableStateFlow(Remote<List<Lesson>>())
    private val feed = MutableStateFlow(Remote<FeedList>())
    private val course = MutableStateFlow(Remote<CourseList>())
    private val tickets = MutableStateFlow(Remote<List<Ticket>>())
    private val partner = MutableStateFlow(Remote<PartnerResponse>())

    suspend fun loginTotp(code: String): LoginOutcome =
        api.post("/api/v1/login-totp", buildJsonObject { put("code", code.trim()) },
                 LoginResponse.serializer())
            .let { when (it) {
                is Res.Ok -> loggedIn(it.value)
                is Res.Err -> LoginOutcome.Failed(it.error, it.kind, false)
            } }

    private suspend fun loggedIn(r: LoginResponse): LoginOutcome {
        // Until the password is changed, the user is only held in pendingUser and auth is left
        // unchanged. Success(true) tells the caller that a new password is needed.
        if (r.mustChangePassword) {
            // Пароль нужно сменить до допуска к клубу.
            pendingUser = r.user
            return LoginOutcome.Success(true)
        }
        onLoggedIn(r.user)
        return LoginOutcome.Success(false)
    }

    /** Задать новый пароль (когда сервер вернул must_change_password). */
    suspend fun setPassword(password: String): Res<OkResponse> {
        val res = api.post(
            "/api/v1/set-password",
            buildJsonObject { put("password", password) },
            OkResponse.serializer(),
        )
        if (res is Res.Ok) {
            // This runs before pendingUser is cleared. If pendingUser is null, onLoggedIn fetches
            // the profile instead.
            onLoggedIn(pendingUser)
            pendingUser = null
        }
        return res
    }

    /** После успешного входа: подтянуть профиль (если не пришёл) и стать участником. */
    private suspend fun onLoggedIn(user: UserInfo?) {
        // A missing user is fetched from /api/v1/me. If that request fails, an empty UserInfo() is
        // used, so login still completes.
        val full = user ?: api.get("/api/v1/me", UserInfo.serializer())
            .let { (it as? Res.Ok)?.value } ?: UserInfo()
        prefs.setDemo(false)
        becomeMember(full)
    }

    private suspend fun becomeMember(user: UserInfo?) {
        // The order is: persist the user, publish the Member state, then reload every section.
        prefs.setCachedUser(user)
        _auth.value = Auth.Member(user, false)
        refreshAll()
    }

    /**
     * Войти в демо-режиме: данные из [Demo], без логина на сервере.
     */
    fun enterDemo() {
        // The demo flag is persisted before the demo state is published.
        scope.launch { prefs.setDemo(true); enterDemoInternal() }
    }
    private suspend fun enterDemoInternal() {
        _auth.value = Auth.Member(Demo.user(), true)
        refreshAll()
    }

    fun logout() {
        // This is read synchronously, before the launched logout can change auth. With no member
        // it is false.
        val wasLive = getMember()?.demo == false
        scope.launch { runLogout(wasLive) }
    }

    /**
     * Чистим локальную сессию: cookie-jar, кэш, флаг демо, сохранённого юзера
     * и состояние всех разделов.
     */
    internal suspend fun clearLocal() {
        cookies.clear()
        cache.clear()
        prefs.setDemo(false)
        prefs.setCachedUser(null)
        lots.value = Remote(); lessons.value = Remote(); feed.value = Remote()
        course.value = Remote(); tickets.value = Remote(); partner.value = Remote()
    }

}
