package ru.jallario.app.data

import io.ktor.client.HttpClient
import io.ktor.client.plugins.BrowserUserAgent
import io.ktor.client.plugins.DefaultRequest
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logging
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json

class ClubRepository(private val session: Session, private val scope: CoroutineScope) {

    // Общий HTTP-транспорт на базовом URL из Config.
    private val api: Api = Api(
        baseUrl = Config.BASE,
        client = HttpClient {
            // Ktor does not throw on non-2xx statuses, so they come back as ordinary responses.
            expectSuccess = false
            BrowserUserAgent()
            // Тела запросов отправляются как application/json.
            install(DefaultRequest) {
                contentType(ContentType.Application.Json)
            }
            install(ContentNegotiation) {
                json(
                    Json {
                        // Extra fields from the server do not fail decoding.
                        ignoreUnknownKeys = true
                        isLenient = true
                    },
                )
            }
            install(HttpTimeout) {
                // Each limit is 15 s and they apply separately, so a slow connect followed by a
                // slow read can take longer than 15 s in total.
                requestTimeoutMillis = 15_000
                connectTimeoutMillis = 15_000
                socketTimeoutMillis = 15_000
            }
            // Лог сетевого обмена только при включённых отладочных логах; заголовок Authorization скрыт.
            if (Config.debugLogs()) {
                install(Logging) {
                    level = LogLevel.BODY
                    sanitizeHeader { header -> header == HttpHeaders.Authorization }
                }
            }
        },
        tokenProvider = { session.token },
    )

    // Реактивные кэши полей главного экрана.
    private val feed = MutableStateFlow<Remote<FeedList>>(Remote())
    private val course = MutableStateFlow<Remote<CourseList>>(Remote())
    private val tickets = MutableStateFlow<Remote<List<Ticket>>>(Remote())

    // Кэш партнёрского блока (GET /partner/me).
    private val partner = MutableStateFlow<Remote<PartnerResponse>>(Remote())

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
                        unreadCount = d.items.count { !it.read && it.id != id },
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

}
