package ru.jallario.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Stands in for the club's HTTP API (BuildConfig.API_BASE): an HTTPS server on 127.0.0.1 at a free
 * port, with the self-signed certificate for 127.0.0.1 kept beside it (server.p12; clients trust
 * truststore.p12 through -Djavax.net.ssl.trustStore, password "changeit", type PKCS12). It routes
 * each path the app calls, keeps the session in the cookie [SESSION_COOKIE] (set at login, 401
 * without it) and answers JSON ({"error": …, "captcha": …} with a non-2xx status on failure), PNGs
 * and a few HTML pages (web cabinet, showcase and register links). Data and rules: [Store].
 *
 * Tests: `ClubServer().start()`, point the app at [base], read [requests] and the state accessors,
 * `stop()`. The seed path is relative to the working directory (the project root).
 */
class ClubServer(seed: File = File("stubs/server/seed.json")) {
    private val store = Store(seed)
    private val keyStore = File(seed.absoluteFile.parentFile, "server.p12")
    private lateinit var http: HttpsServer
    private lateinit var executor: ExecutorService
    private val log = CopyOnWriteArrayList<String>()

    /** "https://127.0.0.1:PORT", once started. */
    lateinit var base: String
        private set

    /** Every request as "METHOD path?query", in arrival order (thread-safe). */
    val requests: List<String> get() = log

    fun start(): ClubServer {
        val ks = KeyStore.getInstance("PKCS12")
        keyStore.inputStream().use { ks.load(it, PASSWORD) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(ks, PASSWORD)
        val tls = SSLContext.getInstance("TLS")
        tls.init(kmf.keyManagers, null, null)
        http = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        http.httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "club-server").apply { isDaemon = true } }
        http.executor = executor
        http.createContext("/") { handle(it) }
        http.start()
        base = "https://127.0.0.1:${http.address.port}"
        return this
    }

    fun stop() {
        http.stop(0)
        executor.shutdownNow()
    }

    // ---- state for tests ----------------------------------------------------------------------

    /** Live (fully logged-in) sessions of [email]. */
    fun sessionsOf(email: String): Int = synchronized(store) { store.sessionsOf(email) }

    /** Ends every session of [email], so its next call gets 401. */
    fun endSessions(email: String) = synchronized(store) { store.endSessions(email) }

    fun lotsOf(email: String): List<JsonObject> = synchronized(store) { store.lotsOf(email) }

    fun ticketsOf(email: String): List<JsonObject> = synchronized(store) { store.ticketsOf(email) }

    /** Leads received, as their request bodies. */
    fun leads(): List<JsonObject> = synchronized(store) { store.leads.toList() }

    /** The profile of [email] as /me answers it, or null. */
    fun user(email: String): JsonObject? = synchronized(store) { store.users[email.lowercase()]?.json() }

    /** The TOTP code valid now for [email]'s secret. */
    fun totpCode(email: String): String = synchronized(store) { store.totpCode(email) }

    /** The code shown by the last captcha image. */
    fun lastCaptcha(): String? = synchronized(store) { store.lastCaptcha() }

    /** Path → status its calls answer instead ({"error":"fault"}; 0 drops the connection, as offline), for error paths. */
    val faults: MutableMap<String, Int> = java.util.concurrent.ConcurrentHashMap()

    // ---- HTTP ---------------------------------------------------------------------------------

    private class Call(val ex: HttpExchange, val query: Map<String, String>, val body: JsonObject, val sid: String?) {
        val path: String = ex.requestURI.path
        var cookie: String? = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val raw = ex.requestURI.rawQuery
            log += "${ex.requestMethod} ${ex.requestURI.rawPath}${raw?.let { "?$it" } ?: ""}"
            try {
                val call = Call(ex, parseQuery(raw), parseBody(ex), cookieOf(ex))
                faults[call.path]?.let { if (it == 0) return else throw ApiError(it, "fault") }
                val route = ROUTES["${ex.requestMethod} ${call.path}"]
                    ?: throw ApiError(if (ROUTES.keys.any { it.substringAfter(' ') == call.path }) 405 else 404,
                        if (ROUTES.keys.any { it.substringAfter(' ') == call.path }) "method_not_allowed" else "unknown_route")
                val reply = synchronized(store) { route(this, call) }
                call.cookie?.let { ex.responseHeaders.add("Set-Cookie", it) }
                when (reply) {
                    is JsonElement -> send(ex, 200, "application/json; charset=utf-8", reply.toString().toByteArray())
                    is Png -> send(ex, 200, "image/png", reply.bytes)
                    is Html -> send(ex, reply.status, "text/html; charset=utf-8", reply.text.toByteArray())
                }
            } catch (e: ApiError) {
                val body = buildJsonObject { put("error", e.error); put("captcha", e.captcha) }
                send(ex, e.status, "application/json; charset=utf-8", body.toString().toByteArray())
            } catch (e: Exception) {
                e.printStackTrace()
                send(ex, 500, "application/json; charset=utf-8", """{"error":"server","captcha":false}""".toByteArray())
            }
        } finally {
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, status: Int, type: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        ex.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }

    private fun parseBody(ex: HttpExchange): JsonObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        if (text.isBlank()) return JsonObject(emptyMap())
        return runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrElse { throw ApiError(400, "bad_json") }
    }

    private fun cookieOf(ex: HttpExchange): String? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .firstOrNull { it.startsWith("$SESSION_COOKIE=") }?.substringAfter('=')?.takeIf { it.isNotEmpty() }

    private fun Call.member() = store.member(sid, path)

    private fun Call.efrsbMember() = member().also { if (!it.efrsb) throw ApiError(403, "no_access") }

    private fun Call.id(name: String = "id"): Long = query[name]?.toLongOrNull() ?: throw ApiError(400, "bad_request")

    private fun Call.setSession(s: Session) {
        cookie = "$SESSION_COOKIE=${s.id}; Path=/; Max-Age=${30 * 24 * 3600}; Secure; HttpOnly; SameSite=Lax"
    }

    /** Makes the links the seed keeps as paths ("/…") absolute under [base]. */
    private fun withBase(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { (k, v) ->
            if (k in LINK_KEYS && v is JsonPrimitive && v.isString && v.content.startsWith("/")) JsonPrimitive(base + v.content) else withBase(v)
        })
        is JsonArray -> JsonArray(e.map { withBase(it) })
        else -> e
    }

    private class Png(val bytes: ByteArray)
    private class Html(val text: String, val status: Int = 200)

    private fun page(title: String, body: String, status: Int = 200) = Html(
        "<!doctype html><html lang=\"ru\"><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
            "<title>${esc(title)}</title></head><body><h1>${esc(title)}</h1>$body</body></html>", status,
    )

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        /** Name of the session cookie. */
        const val SESSION_COOKIE = "club_sid"
        private val PASSWORD = "changeit".toCharArray()
        private val LINK_KEYS = setOf("url", "image", "embed", "efrsb", "etpUrl")

        private val ROUTES: Map<String, ClubServer.(Call) -> Any> = mapOf(
            "GET /api/captcha.php" to { _ ->
                val (id, code) = store.newCaptcha()
                buildJsonObject {
                    put("id", id)
                    put("image", "data:image/png;base64," + Base64.getEncoder().encodeToString(Images.captcha(code)))
                }
            },
            "GET /api/v1/me" to { c -> c.member().json() },
            "POST /api/v1/login" to { c -> store.login(c.body).let { (s, reply) -> c.setSession(s); reply } },
            "POST /api/v1/login-totp" to { c -> store.loginTotp(c.sid, c.body) },
            "POST /api/v1/set-password" to { c -> store.setPassword(c.member(), c.body) },
            "POST /api/v1/logout" to { c ->
                store.logout(c.sid)
                c.cookie = "$SESSION_COOKIE=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax"
                buildJsonObject { put("ok", true) }
            },
            "GET /api/v1/state" to { c -> withBase(store.state(c.member())) },
            "GET /api/v1/lessons" to { c -> store.lessons(c.member()) },
            "GET /api/v1/feed" to { c -> store.feed(c.member()) },
            "GET /api/v1/feed/post" to { c -> store.post(c.member(), c.id()) },
            "GET /api/v1/course/list" to { c -> store.courseList(c.member()) },
            "GET /api/v1/course/item" to { c -> withBase(store.courseItem(c.member(), c.id())) },
            "GET /api/v1/course/page" to { c -> Png(store.coursePage(c.member(), c.id(), c.id("p").toInt())) },
            "GET /api/v1/my-tickets" to { c -> store.tickets(c.member()) },
            "POST /api/v1/support" to { c -> store.support(c.member(), c.body) },
            "GET /api/v1/partner/me" to { c -> store.partner(c.member()) },
            "GET /api/v1/site-lots" to { _ -> withBase(store.siteLots()) },
            "POST /api/v1/lead" to { c -> store.lead(c.body, base) },
            "POST /api/v1/trial/start" to { c -> store.trialStart(c.body).let { (s, reply) -> c.setSession(s); reply } },
            "POST /api/v1/lot/save" to { c -> store.saveLot(c.member(), c.body) },
            "POST /api/v1/lot/status" to { c -> store.setStatus(c.member(), c.body) },
            "POST /api/v1/lot/calc" to { c -> store.saveCalc(c.member(), c.body) },
            "GET /api/v1/efrsb/overview" to { c -> c.efrsbMember(); store.efrsb.overview() },
            "GET /api/v1/efrsb/lots" to { c -> c.efrsbMember(); store.efrsb.page(c.query) },
            "GET /api/v1/efrsb/lot" to { c -> c.efrsbMember(); store.efrsb.lot(c.id(), base) ?: throw ApiError(404, "not_found") },
            "POST /api/v1/efrsb/analogs" to { c -> c.efrsbMember(); store.efrsb.analogs(c.body) },
            "POST /api/v1/auth/web-link" to { c -> store.webLink(c.member()) },
            "GET /api/v1/auth/web" to { c ->
                val s = store.redeemWeb(c.query["t"].orEmpty())
                if (s == null) page("Ссылка устарела", "<p>Откройте кабинет из приложения ещё раз.</p>", 403)
                else {
                    c.setSession(s)
                    val u = store.users.getValue(s.email)
                    page("Кабинет клуба", "<p>Вы вошли как ${esc(u.name ?: u.email)}.</p><p><a href=\"/app.html\">Перейти в кабинет</a></p>")
                }
            },
            "GET /app.html" to { c ->
                val u = store.session(c.sid)?.takeIf { !it.totpPending }?.let { store.users[it.email] }
                if (u == null) page("Кабинет клуба", "<p>Войдите, чтобы открыть кабинет.</p>")
                else page("Кабинет клуба", "<p>${esc(u.name ?: u.email)}: ${store.lotsOf(u.email).size} лот(ов) в работе.</p>")
            },
            "GET /trial" to { _ -> page("Пробный доступ", "<p>Пробный доступ оформляется в приложении.</p>") },
            "GET /site/lot" to { c ->
                val lot = store.siteLot(c.id().toInt()) ?: throw ApiError(404, "not_found")
                page(lot.str("title"), "<p>${esc(lot.str("region"))}</p><p>${esc(lot.str("note"))}</p>")
            },
            "GET /register/lot" to { c ->
                val lot = store.efrsb.lot(c.id(), base) ?: throw ApiError(404, "not_found")
                page("Сообщение № ${lot.str("msg")}", "<p>${esc(lot.str("d"))}</p><p>${esc(lot.str("rn"))}, ${esc(lot.str("pl"))}</p>")
            },
            "GET /media/video" to { c -> page("Видео ${c.id()}", "<p>Запись занятия.</p>") },
            "GET /img/site" to { c -> Png(Images.picture(c.id("n").toInt())) },
        )
    }
}

/** Starts the stand-in for a manual run (optional argument: the seed file) and prints its base URL. */
fun main(args: Array<String>) {
    val server = ClubServer(File(args.getOrElse(0) { "stubs/server/seed.json" })).start()
    println(server.base)
    println("trust: -Djavax.net.ssl.trustStore=stubs/server/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12")
}
