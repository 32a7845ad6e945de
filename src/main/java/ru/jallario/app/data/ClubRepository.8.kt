package ru.jallario.app.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ClubRepository(
    private val api: Api,
    private val cache: DataCache,
    /**
     * Вызывается после каждого изменения списка лотов: получает текущие лоты, уроки
     * и [fullMember] — признак полного участия пользователя.
     */
    private val onAgendaChanged: suspend (lots: List<Lot>, lessons: List<Lesson>, fullMember: Boolean) -> Unit,
) {
    private val lots = MutableStateFlow<Remote<List<Lot>>>(Remote.idle())
    private val lessons = MutableStateFlow<Remote<List<Lesson>>>(Remote.idle())

    private suspend fun upsertLot(lot: Lot, isCreate: Boolean) {
        if (isCreate) {
            val newItems = listOf(lot) + (lots.value.data ?: emptyList())
            lots.value = lots.value.copy(newItems)
            if (!isDemo) cache.writeLots(newItems)
            // With no member, the cache is still written, but the agenda callback is skipped.
            val member = member ?: return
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
        if (!isDemo) cache.writeLots(newItems)
        // Повестка зависит от лотов — сообщаем о каждом изменении.
        val member = member ?: return
        onAgendaChanged(newItems, lessons.value.data ?: emptyList(), member.user.isFull)
    }

    // === EFRSB ===
    // Ответ 401 на любой запрос EFRSB завершает сессию.

    private suspend fun <T : Any> efrsb(r: Res<T>): Res<T> {
        // The result is returned unchanged. Only an UNAUTHORIZED error has a side effect.
        if (r is Res.Err && r.kind == ErrKind.UNAUTHORIZED) expireSession()
        return r
    }

    suspend fun efrsbOverview(): Res<EfOverview> {
        if (isDemo) return Res.Ok(DemoEfrsb.overview())
        return efrsb(api.get("/api/v1/efrsb/overview", EfOverview.serializer()))
    }

    suspend fun efrsbLots(q: EfQuery, offset: Int): Res<EfLotsPage> {
        if (isDemo) return Res.Ok(DemoEfrsb.page(q))
        return efrsb(api.get("/api/v1/efrsb/lots?${q.toQuery(offset)}", EfLotsPage.serializer()))
    }

    suspend fun efrsbLot(id: Long): Res<EfLot> {
        // In demo mode, a missing lot imitates the server's 404 "not_found".
        if (isDemo) return DemoEfrsb.lot(id)
            ?.let { Res.Ok(it) }
            ?: Res.Err(ErrKind.CLIENT, 404, "not_found")
        return efrsb(api.get("/api/v1/efrsb/lot?id=$id", EfLot.serializer()))
    }

    /**
     * Ищет аналоги лота: передаёт его поля и текст (не длиннее 1500 символов).
     * exclude — номер лота в ЕФРСБ (см. Lot.efrsbLot), исключаемый из выдачи.
     */
    suspend fun efrsbAnalogs(lot: Lot, scope: String, years: Int): Res<EfAnalogs> {
        if (isDemo) return Res.Ok(DemoEfrsb.analogs())
        return efrsb(api.post("/api/v1/efrsb/analogs", buildJsonObject {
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

}
