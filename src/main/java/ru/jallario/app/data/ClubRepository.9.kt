package ru.jallario.app.data

import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import ru.jallario.app.domain.EfrsbMapper

class ClubRepository(
    internal val api: Api,
    private val cookies: SessionCookieJar,
    private val prefs: Prefs,
    private val cache: DataCache,
    /** Получает новую повестку (лоты, занятия) и признак полного доступа пользователя. */
    private val onAgendaChanged: suspend (List<Lot>, List<Lesson>, full: Boolean) -> Unit,
) {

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
        val outcome = saveLot(lot)
        return outcome to lot.id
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
        onAgendaChanged(lots, items, user != null && user.isFull())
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

}
