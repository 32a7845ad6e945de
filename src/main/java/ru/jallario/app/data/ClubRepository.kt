package ru.jallario.app.data

import android.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.jallario.app.BuildConfig
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.EfrsbMapper
import ru.jallario.app.domain.toSaved

/**
 * Тело заявки. Для пробного доступа `need` = "obuchenie" + program/program_title,
 * иначе `need` = выбранный пункт. Сообщение обрезается до 2000 символов.
 */
fun leadBody(form: LeadForm, appVersion: String): JsonObject = buildJsonObject {
    // Name and contact are trimmed, and the contact field is sent under the phone key.
    put("name", form.name.trim())
    put("phone", form.contact.trim())
    put("consent", true)
    put("source", "app")
    put("page", "android-app")
    put("utm", "app=android&v=$appVersion")
    put("company", "")
    put("elapsed", form.elapsedSec)
    // For a trial request the fixed value replaces the chosen need, so form.need is not sent then.
    put("need", if (form.isTrial) "obuchenie" else form.need)
    if (form.isTrial) {
        put("program", "undecided")
        put("program_title", "Пробный доступ из приложения")
    }
    // A blank message adds no key. Otherwise the text is trimmed before being cut, so at most 2000
    // characters are sent.
    if (form.message.isNotBlank()) {
        put("message", form.message.trim().take(2000))
    }
}

/** Собрать текстовое описание лота для поля `message`; ссылки берутся только https. */
internal fun leadTextForLot(lot: Lot): String = listOfNotNull(
    "Лот: " + lot.title.ifBlank { "без названия" },
    lot.region?.takeIf { it.isNotBlank() },
    listOfNotNull(
        lot.auctionNo.takeIf { it.isNotBlank() }?.let { "торги $it" },
        lot.lotNo.takeIf { it.isNotBlank() }?.let { "лот $it" },
        lot.etp?.takeIf { it.isNotBlank() },
    ).joinToString(", ").takeIf { it.isNotBlank() },
    lot.efrsb?.takeIf { it.startsWith("https://") },
    lot.etpUrl?.takeIf { it.startsWith("https://") },
).joinToString("\n")

class ClubRepository(
    internal val api: Api,
    private val cookies: SessionCookieJar,
    private val prefs: Prefs,
    private val cache: DataCache,
    private val scope: CoroutineScope,
    internal val onAgendaChanged: suspend (lots: List<Lot>, lessons: List<Lesson>, full: Boolean) -> Unit,
) {

    internal val _auth = MutableStateFlow<Auth>(Auth.Checking)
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

    private fun getMember(): Auth.Member? = _auth.value as? Auth.Member
    private fun isDemo(): Boolean = getMember()?.demo == true
    private var captchaId = ""

    /** Юзер, ожидающий смены пароля. */
    private var pendingUser: UserInfo? = null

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
                error = r.error,
                kind = r.kind,
                captcha = r.captcha,
            )
        }
    }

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

    private suspend fun becomeMember(user: UserInfo) {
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
        scope.launch { logoutSteps(wasLive) }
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

    // --- Истечение сессии. ---

    /** Разлогин изнутри репозитория: локальный сброс и событие SESSION_EXPIRED. */
    private suspend fun expireSession() {
        clearLocal()
        _auth.value = Auth.Guest
        // Empty lists and false hand the agenda nothing after logout.
        onAgendaChanged(emptyList(), emptyList(), false)
        _events.tryEmit(UiEvent.SESSION_EXPIRED)
    }

    // --- Обновления. ---

    /**
     * Параллельно перечитываем лоты, уроки и ленту, дожидаемся всех трёх
     * и, если пользователь вошёл, перепланируем календарь.
     */
    suspend fun refreshAll() {
        val lotsJob = scope.async { refreshLots() }
        val lessonsJob = scope.async { refreshLessons() }
        val feedJob = scope.async { refreshFeed() }
        // All three must finish before the agenda reads lots and lessons, so it never sees
        // half-refreshed data.
        lotsJob.await(); lessonsJob.await(); feedJob.await()
        // Не вошли — календарь не трогаем.
        val m = getMember() ?: return
        onAgendaChanged(lots.value.data.orEmpty(), lessons.value.data.orEmpty(), m.user.isFull)
    }

    suspend fun refreshLots() {
        // Demo mode skips both the network and the cache.
        if (isDemo()) { lots.value = Remote(Demo.lots()); return }
        // copy keeps the previous data visible while loading.
        lots.update { it.copy(loading = true) }
        when (val r = api.get("/api/v1/state", StateResponse.serializer())) {
            is Res.Ok -> { lots.value = Remote(r.value.lots); cache.writeLots(r.value.lots); markOnline() }
            is Res.Err -> fail(lots, r)
        }
    }

    suspend fun refreshLessons() {
        if (isDemo()) { lessons.value = Remote(Demo.lessons()); return }
        lessons.update { it.copy(loading = true) }
        when (val r = api.get("/api/v1/lessons", LessonsResponse.serializer())) {
            is Res.Ok -> { lessons.value = Remote(r.value.items); cache.writeLessons(r.value.items) }
            is Res.Err -> fail(lessons, r)
        }
    }

    // ── FEED ───────────────────────────────────────────────────────────
    suspend fun refreshFeed() {
        if (isDemo()) {
            // Demo mode makes no request and never sets loading.
            feed.value = Remote(data = Demo.feed()); return
        }
        // Keeps the cached data, so the old list stays visible while loading. The success branch
        // replaces the whole Remote, which resets loading to its default.
        feed.update { it.copy(loading = true) }
        when (val r = api.get("/api/v1/feed", FeedList.serializer())) {
            is Res.Ok -> feed.value = Remote(data = r.value)
            is Res.Err -> fail(feed, r)
        }
    }

    // ── COURSE ─────────────────────────────────────────────────────────
    suspend fun refreshCourse() {
        if (isDemo()) {
            course.value = Remote(data = Demo.course()); return
        }
        course.update { it.copy(loading = true) }
        when (val r = api.get("/api/v1/course/list", CourseList.serializer())) {
            is Res.Ok -> course.value = Remote(data = r.value)
            is Res.Err -> fail(course, r)
        }
    }

    // ── TICKETS ────────────────────────────────────────────────────────
    suspend fun refreshTickets() {
        if (isDemo()) {
            tickets.value = Remote(data = Demo.tickets()); return
        }
        tickets.update { it.copy(loading = true) }
        when (val r = api.get("/api/v1/my-tickets", TicketsResponse.serializer())) {
            is Res.Ok -> tickets.value = Remote(data = r.value.items)
            is Res.Err -> fail(tickets, r)
        }
    }

    // ── PARTNER ────────────────────────────────────────────────────────
    suspend fun refreshPartner() {
        if (isDemo()) {
            partner.value = Remote(data = Demo.partner()); return
        }
        partner.update { it.copy(loading = true) }
        when (val r = api.get("/api/v1/partner/me", PartnerResponse.serializer())) {
            is Res.Ok -> partner.value = Remote(data = r.value)
            is Res.Err -> fail(partner, r)
        }
    }

    /** Пост по id. При успехе помечает пост прочитанным в [feed] и пересчитывает число
     *  непрочитанных. В демо-режиме пост берётся из [Demo]; неизвестный id → 404.
     *  На 401 сессия сбрасывается. */
    suspend fun post(id: Long): Res<FeedPost> {
        if (isDemo()) {
            val p = Demo.post(id)
            // Same shape as the 404 for a 200 without a post.
            return if (p != null) Res.Ok(p) else Res.Err(ErrKind.CLIENT, 404)
        }
        val r = api.get("/api/v1/feed/post?id=$id", FeedPostResponse.serializer())
        if (r is Res.Ok) {
            // Прочитали → снять значок в локальном кэше.
            feed.update { f ->
                val d = f.data
                f.copy(
                    data = d?.copy(
                        items = d.items.map { if (it.id == id) it.copy(read = true) else it },
                        unread = d.items.count { !it.read && it.id != id },
                    ),
                )
            }
            // 200 без поста → локально 404.
            return r.value.post?.let { Res.Ok(it) } ?: Res.Err(ErrKind.CLIENT, 404)
        }
        // The cast cannot fail because every Ok result has already returned.
        if ((r as Res.Err).kind == ErrKind.UNAUTHORIZED) expireSession()
        return r
    }

    /** Материал курса по id. В демо-режиме берётся из [Demo]; неизвестный id → 404.
     *  На 401 сессия сбрасывается, остальные ошибки возвращаются как есть. */
    suspend fun material(id: Long): Res<CourseMaterial> {
        if (isDemo()) {
            val m = Demo.material(id)
            return if (m != null) Res.Ok(m) else Res.Err(ErrKind.CLIENT, 404)
        }
        val r = api.get("/api/v1/course/item?id=$id", CourseMaterial.serializer())
        if (r is Res.Err && r.kind == ErrKind.UNAUTHORIZED) expireSession()
        return r
    }

    /** URL страницы [page] PDF-материала [id]. */
    fun pdfPageUrl(id: Long, page: Int): String = api.url("/api/v1/course/page?id=$id&p=$page")

    suspend fun sendSupport(topic: String, message: String): Res<OkResponse> {
        if (isDemo()) return Res.Ok(OkResponse(true))
        val body = buildJsonObject {
            put("topic", topic); put("message", message.trim()); put("page", "android-app")
        }
        val r = api.post("/api/v1/support", body, OkResponse.serializer())
        if (r is Res.Ok) refreshTickets()
        // Only UNAUTHORIZED ends the session; other errors are returned unchanged.
        if (r is Res.Err && r.kind == ErrKind.UNAUTHORIZED) expireSession()
        return r
    }

    /** Разбор ошибки для Remote-потока: UNAUTHORIZED на реальной сессии сбрасывает
     *  вход; демо-сессия остаётся. */
    private suspend fun <T> fail(flow: MutableStateFlow<Remote<T>>, err: Res.Err) {
        // A null member is not a real session, so only the error is recorded.
        if (err.kind == ErrKind.UNAUTHORIZED && getMember()?.demo == false) {
            expireSession(); return
        }
        flow.update { prev ->
            prev.copy(loading = false, error = err.kind)
        }
    }

    /** Снимает offline-флаг у текущего участника. */
    private fun markOnline() {
        val m = getMember() ?: return
        if (m.offline) _auth.value = m.copy(offline = false)
    }

    suspend fun saveCalc(lotId: Long, input: CalcInput): SaveOutcome {
        // If the lot list is not loaded or has no lot with this id, the save fails without a
        // request.
        val snap  = lots.value.data?.find { it.id == lotId } ?: return SaveOutcome.FAILED
        if (isDemo()) {
            // В демо-режиме расчёт сохраняется только локально, без запроса к серверу.
            val saved = input.toSaved(calcId = snap.calc?.calcId ?: 0L)
            replaceLot(snap.copy(status = promote(snap.status), calc = saved))
            return SaveOutcome.SAVED
        }
        val body = buildJsonObject {
            put("lot", lotId)
            // 0 means the lot had no earlier calculation.
            put("base_calc_id", snap.calc?.calcId ?: 0L)
            put("calc", buildJsonObject {
                put("price", input.price); put("sale", input.sale)
                put("term", input.term); put("roiTarget", input.roiTarget)
                put("taxBase", input.taxBase); put("taxRate", input.taxRate)
                put("costs", buildJsonObject {
                    // Costs of zero or below are left out of the body.
                    input.costs.filter { it.value > 0.0 }.forEach { (k, v) -> put(k, v) }
                })
            })
        }
        return when (val r = api.post("/api/v1/lot/calc", body, CalcSaveResponse.serializer())) {
            is Res.Err -> writeFailure(r)
            is Res.Ok -> {
                // calcId берётся из ответа сервера.
                val saved = input.toSaved(calcId = r.value.calcId)
                replaceLot(snap.copy(status = promote(snap.status), calc = saved))
                // Only a lot whose status was "STUDY" before the save triggers a list reload. It
                // runs in the background, so the save returns without waiting for it.
                if (snap.status == "STUDY") scope.launch { refreshLots() }
                SaveOutcome.SAVED
            }
        }
    }

    /** Смена статуса лота: в демо-режиме только локально, иначе через сервер с последующим обновлением списка. */
    suspend fun setStatus(lotId: Long, status: String): SaveOutcome {
        val before = lots.value.data ?: return SaveOutcome.FAILED
        val lot = before.firstOrNull { it.id == lotId } ?: return SaveOutcome.FAILED
        // An unchanged status returns SAVED without a request.
        if (lot.status == status) return SaveOutcome.SAVED
        if (isDemo()) {
            replaceLot(lot.copy(status = status))
            return SaveOutcome.SAVED
        }
        val r = api.post(
            "/api/v1/lot/status",
            buildJsonObject { put("lot", lotId); put("status", status); put("from", lot.status) },
            OkResponse.serializer()
        )
        if (r is Res.Err) return writeFailure(r)
        replaceLot(lot.copy(status = status))
        // The refresh is not awaited. SupervisorJob keeps a failed refresh from cancelling later
        // ones.
        scope.launch { refreshLots() }
        return SaveOutcome.SAVED
    }

    /** Создание или редактирование лота. */
    suspend fun saveLot(lot: Lot): SaveOutcome {
        // This is null when the list is not loaded, so the lot is then treated as new.
        val prev = lots.value.data?.firstOrNull { it.id == lot.id }
        val editing = prev != null
        if (isDemo()) {
            // Status and calc always come from the stored lot, never from the argument; a new lot
            // starts as "STUDY".
            upsertLot(
                lot.copy(status = prev?.status ?: "STUDY", calc = prev?.calc),
                isNew = prev == null
            )
            return SaveOutcome.SAVED
        }
        val body = buildJsonObject {
            // base_updated_at is sent only when an edit has a known updatedAt.
            prev?.updatedAt?.let { put("base_updated_at", it) }
            put("lot", buildJsonObject {
                put("id", lot.id); put("title", lot.title); put("type", lot.type ?: "OTHER")
                put("auctionType", lot.auctionType ?: "PP"); put("region", lot.region ?: "")
                put("caseNo", lot.caseNo); put("debtor", lot.debtor ?: "")
                put("organizer", lot.organizer ?: "")
                put("etp", lot.etp ?: ""); put("lotNo", lot.lotNo)
                put("auctionNo", lot.auctionNo); put("efrsb", lot.efrsb ?: "")
                put("etpUrl", lot.etpUrl ?: ""); put("startPrice", lot.startPrice)
                put("deposit", lot.deposit); put("deadline", lot.deadline ?: "")
                put("viewDate", lot.viewDate ?: ""); put("notes", lot.notes ?: "")
                // A zero or negative efrsbLot and a blank srcText are left out of the body.
                if (lot.efrsbLot > 0) put("efrsbLot", lot.efrsbLot)
                if (lot.srcText.isNotBlank()) put("srcText", lot.srcText)
                lot.pp?.let {
                    put("pp", buildJsonObject {
                        put("start", it.start); put("step", it.step); put("days", it.days)
                        put("from", it.from ?: ""); put("cutoff", it.cutoff); put("count", it.count)
                    })
                }
            })
        }
        // The server's "trial_lots" error becomes TRIAL_LIMIT; other errors go to writeFailure. On
        // success the stored copy takes updatedAt from the response and keeps the earlier pp when
        // the edit has none.
        when (val r = api.post("/api/v1/lot/save", body, LotSaveResponse.serializer())) {
            is Res.Err -> if (r.error == "trial_lots") return SaveOutcome.TRIAL_LIMIT
                else return writeFailure(r)
            is Res.Ok -> upsertLot(
                lot.copy(status = prev?.status ?: "STUDY", updatedAt = r.value.updatedAt,
                    pp = lot.pp ?: prev?.pp, calc = prev?.calc),
                isNew = !editing
            )
        }
        return SaveOutcome.SAVED
    }

    private suspend fun upsertLot(lot: Lot, isNew: Boolean) {
        if (isNew) {
            val newItems = listOf(lot) + (lots.value.data ?: emptyList())
            lots.value = lots.value.copy(newItems)
            if (!isDemo()) cache.writeLots(newItems)
            // With no member, the cache is still written, but the agenda callback is skipped.
            val member = getMember() ?: return
            onAgendaChanged(newItems, lessons.value.data ?: emptyList(), member.user.isFull)
        } else {
            replaceLot(lot)
        }
    }

    /**
     * Order matters: a 409 whose error is "read_only" yields CONFLICT, not READ_ONLY.
     */
    private suspend fun writeFailure(r: Res.Err): SaveOutcome = when {
        // Сессия протухла — даём релогин.
        r.kind == ErrKind.UNAUTHORIZED -> { expireSession(); SaveOutcome.FAILED }
        // Маршрут на сервере ещё не развёрнут.
        r.error == "unknown_route" -> SaveOutcome.NOT_DEPLOYED
        // Конфликт или лот уже удалён — перечитываем лоты.
        r.code == 409 || r.error == "not_found" -> { refreshLots(); SaveOutcome.CONFLICT }
        r.error == "read_only" -> SaveOutcome.READ_ONLY
        r.kind == ErrKind.NETWORK -> SaveOutcome.NETWORK
        else -> SaveOutcome.FAILED
    }

    /**
     * Only STUDY becomes CALC. Every other status passes through unchanged.
     */
    private fun promote(status: String) = if (status == "STUDY") "CALC" else status

    private suspend fun replaceLot(lot: Lot) {
        // The lot keeps its position. An unknown id leaves the list unchanged, yet it is still
        // cached and reported.
        val newItems = (lots.value.data ?: emptyList()).map { if (it.id == lot.id) lot else it }
        lots.value = lots.value.copy(newItems)
        if (!isDemo()) cache.writeLots(newItems)
        // Повестка зависит от лотов — сообщаем о каждом изменении.
        val member = getMember() ?: return
        onAgendaChanged(newItems, lessons.value.data ?: emptyList(), member.user.isFull)
    }

    // === EFRSB ===
    // Ответ 401 на любой запрос EFRSB завершает сессию.

    private suspend fun <T : Any> expireOnUnauthorized(r: Res<T>): Res<T> {
        // The result is returned unchanged. Only an UNAUTHORIZED error has a side effect.
        if (r is Res.Err && r.kind == ErrKind.UNAUTHORIZED) expireSession()
        return r
    }

    suspend fun efrsbOverview(): Res<EfOverview> {
        if (isDemo()) return Res.Ok(DemoEfrsb.overview())
        return expireOnUnauthorized(api.get("/api/v1/efrsb/overview", EfOverview.serializer()))
    }

    suspend fun efrsbLots(q: EfQuery, offset: Int): Res<EfLotsPage> {
        if (isDemo()) return Res.Ok(DemoEfrsb.page(q))
        return expireOnUnauthorized(api.get("/api/v1/efrsb/lots?${q.toQuery(offset)}", EfLotsPage.serializer()))
    }

    suspend fun efrsbLot(id: Long): Res<EfLot> {
        // In demo mode, a missing lot imitates the server's 404 "not_found".
        if (isDemo()) return DemoEfrsb.lot(id)
            ?.let { Res.Ok(it) }
            ?: Res.Err(ErrKind.CLIENT, 404, "not_found")
        return expireOnUnauthorized(api.get("/api/v1/efrsb/lot?id=$id", EfLot.serializer()))
    }

    /**
     * Ищет аналоги лота: передаёт его поля и текст (не длиннее 1500 символов).
     * exclude — номер лота в ЕФРСБ (см. Lot.efrsbLot), исключаемый из выдачи.
     */
    suspend fun efrsbAnalogs(lot: Lot, scope: String, years: Int): Res<EfAnalogs> {
        if (isDemo()) return Res.Ok(DemoEfrsb.analogs())
        return expireOnUnauthorized(api.post("/api/v1/efrsb/analogs", buildJsonObject {
            // The placeholder title "Новый лот" is sent as an empty string.
            put("title", lot.title.takeIf { it != "Новый лот" }.orEmpty())
            put("type", lot.type ?: "")
            put("region", lot.region ?: "")
            // Notes follow srcText after one space, and the whole text is cut to 1500 chars. For
            // example, 1400 chars of srcText plus 200 of notes keeps only the first 99 chars of
            // notes.
            put("text", listOf(lot.srcText, lot.notes.orEmpty()).joinToString(" ").take(1500))
            put("scope", scope)
            put("years", years)
            put("exclude", lot.efrsbLot)
        }, EfAnalogs.serializer()))
    }

    /**
     * Добавление лота из карточки EFRSB.
     * Возвращает (outcome, id): id локального лота, либо 0 при отказе (FAILED, READ_ONLY, TRIAL_LIMIT).
     * Дедуп по efrsbLot: если такой лот уже в повестке — НЕ плодим дубля, а отдаём SAVED и его id.
     */
    suspend fun addFromEfrsb(card: EfLot): Pair<SaveOutcome, Long> {
        // Дубль-защита: уже мониторим этот efrsbLot → не добавляем.
        val dup = lots.value.data?.firstOrNull { it.efrsbLot == card.id }
        // The duplicate check runs before the session and access checks, so a lot already in the
        // agenda yields SAVED even for a read-only user or when there is no member.
        if (dup != null) return SaveOutcome.SAVED to dup.id
        val m = getMember() ?: return SaveOutcome.FAILED to 0L
        if (m.user.readOnly) return SaveOutcome.READ_ONLY to 0L
        // A TRIAL user may hold at most two lots: with 2 already loaded, the third is refused.
        // Unloaded data counts as zero.
        if (m.user.accessLevel == "TRIAL" && (lots.value.data ?: emptyList()).size >= 2) {
            return SaveOutcome.TRIAL_LIMIT to 0L
        }
        val lot = EfrsbMapper.toLot(card, System.currentTimeMillis())
        return saveLot(lot) to lot.id
    }

    /**
     * Ссылка на web-кабинет. POST /auth/web-link → при Ok с url вида `/api/v1/auth/web?t=…` собираем из него
     * абсолютный URL. В демо/без сессии/при ошибке — обычный /app.html. Возвращает готовый абсолютный URL.
     */
    suspend fun webCabinetUrl(): String {
        val plain = api.url("/app.html")
        if (isDemo() || getMember() == null) return plain              // демо/без сессии
        val r = api.post("/api/v1/auth/web-link", JsonObject(emptyMap()), WebLinkResponse.serializer())
        // Only a link with this exact prefix is made absolute; any other url, or an Err, falls
        // back to /app.html.
        return if (r is Res.Ok && r.value.url.startsWith("/api/v1/auth/web?t=")) api.url(r.value.url) else plain
    }

    // ──────────── Фоновая синхронизация ────────────

    /**
     * Фоновый тик повестки: `GET /state` + `GET /lessons`; свежие данные пишутся в кеш, затем [onAgendaChanged].
     * Сессии нет или UNAUTHORIZED на `/state` → false без [onAgendaChanged]. Иные ошибки → повестка из кеша
     * и false. true = `/state` ответил успешно. Демо: onAgendaChanged(демо-данные, false) и true.
     */
    suspend fun backgroundSync(): Boolean {
        if (prefs.isDemo()) {
            onAgendaChanged(Demo.lots(), Demo.lessons(), false)        // демо: повестка из демо-данных
            return true
        }
        // Нет сессии → ничего не делаем, повестка на месте.
        if (!cookies.hasSession()) return false
        val state = api.get("/api/v1/state", StateResponse.serializer())
        // Only UNAUTHORIZED stops here, before /lessons is requested. Any other /state error falls
        // through, so the agenda is still rebuilt from the cache.
        if (state is Res.Err && state.kind == ErrKind.UNAUTHORIZED) return false
        val lessons = api.get("/api/v1/lessons", LessonsResponse.serializer())
        // Свежий список пишем в DataCache, при сбое/Err — последний сохранённый кеш.
        val lots = (state as? Res.Ok)?.value?.lots?.also { cache.writeLots(it) } ?: cache.readLots() ?: emptyList()
        val items = (lessons as? Res.Ok)?.value?.items?.also { cache.writeLessons(it) } ?: cache.readLessons() ?: emptyList()
        val user = prefs.cachedUser()
        // With no cached user, full access is reported as false.
        onAgendaChanged(lots, items, user != null && user.isFull)
        return state is Res.Ok                                      // /state подтвердил сессию
    }

    // ──────────── Витрина сайта ────────────

    /**
     * Обновляет витрину сайта [siteLots]: на время запроса loading=true; при Ok — новый список,
     * при ошибке список не трогаем, ставим loading=false и error.
     */
    suspend fun refreshSiteLots() {
        siteLots.update { it.copy(loading = true) }
        when (val r = api.get("/api/v1/site-lots", SiteLotsResponse.serializer())) {
            is Res.Ok -> siteLots.value = Remote(r.value.items)
            is Res.Err -> siteLots.update { it.copy(loading = false, error = r.kind) }
        }
    }

    /**
     * Sends the lead form. For a trial form, also starts the trial with the key from the
     * returned link and caches the current user.
     */
    suspend fun sendLead(form: LeadForm): LeadOutcome {
        val body = leadBody(form, BuildConfig.VERSION_NAME)
        val r = api.post("/api/v1/lead", body, LeadResponse.serializer())
        if (r is Res.Err) return LeadOutcome.Failed(r.kind, r.error)
        val next = (r as Res.Ok).value.next.orEmpty()
        if (!form.isTrial) return LeadOutcome.Sent
        // Trial key is passed as the "k" query parameter of the next link
        val k = Regex("[?&]k=([a-f0-9]{32})").find(next)?.groupValues?.get(1)
            ?: return LeadOutcome.TrialRefused(null)
        val t = api.post("/api/v1/trial/start", buildJsonObject {
            put("k", k); put("email", form.email.trim().lowercase())
            put("consent", JsonPrimitive(true))
        }, TrialResponse.serializer())
        // The lead was already accepted, so a trial-start error is reported as a refusal, not
        // Failed.
        if (t is Res.Err) return LeadOutcome.TrialRefused(t.error)
        // A failed profile fetch does not undo the started trial; a TRIAL-tariff user is cached
        // instead.
        val me = (api.get("/api/v1/me", UserInfo.serializer()) as? Res.Ok)?.value
            ?: UserInfo(accessLevel = "TRIAL")
        // Cached before returning so enterAfterTrial can read this user.
        prefs.setDemo(false); prefs.setCachedUser(me)
        val ok = (t as Res.Ok).value
        // Missing fields become empty strings.
        return LeadOutcome.TrialStarted(ok.email.orEmpty(), ok.password.orEmpty(), ok.until.orEmpty())
    }

    /**
     * Member state is set before refreshAll runs, falling back to a TRIAL user when nothing is
     * cached.
     */
    fun enterAfterTrial() { scope.launch { _auth.value = Auth.Member(prefs.cachedUser() ?: UserInfo(accessLevel = "TRIAL"), false); refreshAll() } }
}

/**
 * Шаги выхода: сервер уведомляем только для живой сессии, локальное состояние
 * чистим всегда, после чего переходим в Guest и очищаем повестку.
 */
internal suspend fun ClubRepository.logoutSteps(wasLive: Boolean) {
    if (wasLive) {
        api.post("/api/v1/logout", JsonObject(emptyMap()), OkResponse.serializer())
    }
    // Local state is cleared whether or not the session was live, and Guest is set only
    // afterwards.
    clearLocal()

    _auth.value = Auth.Guest
    onAgendaChanged(emptyList(), emptyList(), false)
}
