package ru.jallario.app.data

import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ClubRepository(
    private val api: Api,
    private val cookies: SessionCookieJar,
    private val prefs: Prefs,
    private val cache: DataCache,
    private val scope: CoroutineScope,
    private val onAgendaChanged: suspend (lots: List<Lot>, lessons: List<Lesson>, demo: Boolean) -> Unit,
) {

    private val _auth = MutableStateFlow<Auth>(Auth.Checking)
    val auth: StateFlow<Auth> = _auth.asStateFlow()

    val lots = MutableStateFlow(Remote<List<Lot>>())
    val lessons = MutableStateFlow(Remote<List<Lesson>>())

    val feed = MutableStateFlow(Remote<FeedList>())

    val course = MutableStateFlow(Remote<CourseList>())

    val tickets = MutableStateFlow(Remote<List<Ticket>>())

    val siteLots = MutableStateFlow(Remote<List<SiteLot>>())

    val partner = MutableStateFlow(Remote<PartnerResponse>())

    /**
     * Up to four events can wait unconsumed before emitters have to wait.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 4)
    val events: SharedFlow<UiEvent> = _events

    private val member: Auth.Member? get() = _auth.value as? Auth.Member
    private val isDemo: Boolean get() = member?.demo == true
    private var captchaId = ""

    /** Холодный старт: демо-режим, иначе проверить остаток сессии, иначе — офлайн-кэш, иначе гость. */
    fun start() {
        scope.launch {
            // The demo flag wins over any stored session.
            if (prefs.isDemo()) {
                enterDemoInternal()
                return@launch
            }
            if (!cookies.hasSession()) {
                _auth.value = Auth.Guest
                return@launch
            }
            when (val r = api.get("/api/v1/me", UserInfo.serializer())) {
                is Res.Ok -> becomeMember(r.value)
                is Res.Err -> {
                    // Only UNAUTHORIZED drops the stored session; other failures keep it for
                    // offline use.
                    if (r.kind == ErrKind.UNAUTHORIZED) {
                        clearLocal()
                        _auth.value = Auth.Guest
                    } else {
                        // сеть/сервер лежат — работаем офлайн из кэша, если пользователь сохранён
                        val cached = prefs.cachedUser()
                        if (cached != null) {
                            _auth.value = Auth.Member(cached, demo = false, offline = true)
                            // Cached data keeps the error kind, so it can be shown as stale.
                            cache.readLots()?.let { lots.value = Remote(it, error = r.kind) }
                            cache.readLessons()?.let { lessons.value = Remote(it, error = r.kind) }
                            // Cached data is already on screen; this retries the network.
                            refreshAll()
                        } else {
                            _auth.value = Auth.Guest
                        }
                    }
                }
            }
        }
    }

    // ---- авторизация --------------------------------------------------------

    /** Свежая капча: возвращает байты картинки или null. */
    suspend fun captcha(): ByteArray? = when (val r = api.get("/api/captcha.php?json=1", CaptchaResponse.serializer())) {
        is Res.Ok -> {
            // An image without a "base64," marker yields an empty string and is treated as no
            // captcha.
            val b64 = r.value.image.substringAfter("base64,", "")
            // The id is stored only when the image has a "base64," payload, and it is set before
            // decoding, so it changes even if decoding then fails and null is returned.
            if (b64.isEmpty()) null else { captchaId = r.value.id; runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrNull() }
        }
        is Res.Err -> null
    }

    /** email/пароль (+капча при непустом captchaAnswer). */
    suspend fun login(email: String, password: String, captchaAnswer: String): LoginOutcome {
        val body = buildJsonObject {
            put("email", email.trim())
            // The password is sent untrimmed; surrounding spaces count.
            put("password", password)
            // Captcha fields go out only with a non-blank answer, paired with the id from the last
            // captcha() call.
            if (captchaAnswer.isNotBlank()) {
                put("captcha_id", captchaId)
                put("captcha_answer", captchaAnswer.trim())
            }
        }
        return when (val r = api.post("/api/v1/login", body, LoginResponse.serializer())) {
            is Res.Ok -> when {
                // needTotp is checked before ok, so a response carrying both flags asks for the
                // second factor instead of logging in.
                r.value.needTotp -> LoginOutcome.NeedTotp
                r.value.ok -> loggedIn(r.value)
                else -> LoginOutcome.Failed(null, ErrKind.SERVER, captcha = false)
            }
            is Res.Err -> LoginOutcome.Failed(
                message = r.error,
                kind = r.kind,
                captcha = r.captcha,
            )
        }
    }

}
