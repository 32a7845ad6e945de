package ru.jallario.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ClubRepository(
    private val cache: DataCache,
    private val api: Api,
    private val scope: CoroutineScope,
    private val onAgendaChanged: suspend (List<Lot>, List<Lesson>, Boolean) -> Unit = { _, _, _ -> }
) {
    // With no replay, an event emitted while nobody collects is lost. Up to 16 undelivered events
    // are buffered for slow collectors, so tryEmit does not suspend.
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 16)

    private val _auth = MutableStateFlow<Auth>(Auth.Guest)

    val lots = MutableStateFlow(Remote<List<Lot>>(loading = true))
    private val lessons = MutableStateFlow(Remote<List<Lesson>>(loading = true))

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

}
