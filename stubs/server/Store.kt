package ru.jallario.stubs.server

import java.io.File
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Stands in for the club's database and business rules: accounts and sessions, the login captcha,
 * trial keys, lots with their versions, statuses and calculations, lessons, the feed with read
 * marks, the course, support tickets, partner data, the site's showcase and leads. The data comes
 * from seed.json (strings "@+N…" / "@-N…" are today in Moscow plus N days) and lives in memory.
 * Not thread-safe on its own: [ClubServer] calls it under one lock.
 *
 * Seeded accounts (seed.json):
 *   full@club.test   / full-pass-1   FULL, register (efrsb) access, 4 lots (2 public offers with steps),
 *                                    tickets, partner data; reads post 3, which others see locked
 *   trial@club.test  / trial-pass-1  TRIAL (two lots at most), register access, 1 lot
 *   read@club.test   / read-pass-1   BASIC, read-only (mode "read"), no register access, 1 lot
 *   totp@club.test   / totp-pass-1   FULL, second factor: TOTP secret JBSWY3DPEHPK3PXP
 *   change@club.test / temp-pass-1   BASIC, must change the password after logging in
 *   late@club.test   / late-pass-1   BASIC, access ended three days ago (course items locked)
 */
class Store(seedFile: File) {
    private val today: LocalDate = LocalDate.now(MSK)
    private val seed: JsonObject = expandDates(Json.parseToJsonElement(seedFile.readText())).jsonObject

    val users = LinkedHashMap<String, User>()
    private val lots = HashMap<String, MutableList<JsonObject>>()
    private val lessons = seed.arr("lessons").map { it.jsonObject }
    private val posts = seed.arr("posts").map { it.jsonObject }
    private val read = HashMap<String, MutableSet<Long>>()
    private val course = seed.arr("course").map { it.jsonObject }
    private val opened = HashMap<String, MutableSet<Long>>()
    private val tickets = HashMap<String, MutableList<JsonObject>>()
    private val partnerTerms = seed.obj("partner_terms")
    private val partners = seed.obj("partners")
    private val siteLots = seed.arr("site_lots")
    val efrsb = Efrsb(seed.obj("efrsb"))

    private val sessions = LinkedHashMap<String, Session>()
    private val captchas = LinkedHashMap<String, String>()
    private var lastCaptchaCode: String? = null
    private val failedLogins = HashSet<String>()
    private val trialKeys = HashMap<String, TrialKey>()
    private val webTokens = HashMap<String, WebToken>()
    val leads = ArrayList<JsonObject>()

    private var nextLotId = 1000L
    private var nextCalcId = 1000L
    private var nextTicketId = 100L
    private var lastStamp = 0L
    private val random = SecureRandom()

    init {
        for (u in seed.arr("users")) {
            val o = u.jsonObject
            val user = User(
                email = o.str("email").lowercase(), password = o.str("password"), name = o.strOrNull("name"),
                role = o.str("role").ifEmpty { "STUDENT" }, level = o.str("access_level"), subject = o.strOrNull("subject"),
                until = o.strOrNull("access_until"), mode = o.str("mode").ifEmpty { "edit" }, efrsb = o.bool("efrsb"),
                group = o.strOrNull("group"), totpSecret = o.strOrNull("totp_secret"), mustChange = o.bool("must_change_password"),
            )
            users[user.email] = user
            lots[user.email] = seed.obj("lots")[user.email]?.jsonArray?.map { it.jsonObject }.orEmpty().toMutableList()
            tickets[user.email] = seed.obj("tickets")[user.email]?.jsonArray?.map { it.jsonObject }.orEmpty().toMutableList()
            read[user.email] = seed.obj("read")[user.email]?.jsonArray?.map { it.long() }.orEmpty().toMutableSet()
            opened[user.email] = seed.obj("opened")[user.email]?.jsonArray?.map { it.long() }.orEmpty().toMutableSet()
        }
        lots.values.flatten().forEach { lot ->
            nextLotId = maxOf(nextLotId, lot.long("id") + 1)
            (lot["calc"] as? JsonObject)?.let { nextCalcId = maxOf(nextCalcId, it.long("calcId") + 1) }
        }
        tickets.values.flatten().forEach { nextTicketId = maxOf(nextTicketId, it.long("id") + 1) }
    }

    // ---- sessions and login -------------------------------------------------------------------

    /** The member behind [sid]; 401 without a full session, 403 while a password change is due. */
    fun member(sid: String?, path: String): User {
        val s = sid?.let { sessions[it] } ?: throw ApiError(401, "unauthorized")
        if (s.totpPending) throw ApiError(401, "unauthorized")
        val u = users[s.email] ?: throw ApiError(401, "unauthorized")
        if (u.mustChange && path !in MUST_CHANGE_ALLOWED) throw ApiError(403, "must_change_password")
        return u
    }

    fun session(sid: String?): Session? = sid?.let { sessions[it] }

    fun sessionsOf(email: String): Int = sessions.values.count { it.email == email.lowercase() && !it.totpPending }

    fun endSessions(email: String) {
        sessions.values.removeIf { it.email == email.lowercase() }
    }

    fun logout(sid: String?) {
        sid?.let { sessions.remove(it) }
    }

    private fun newSession(email: String, totpPending: Boolean = false): Session =
        Session(hex(16), email, totpPending, System.currentTimeMillis()).also { sessions[it.id] = it }

    /** A fresh captcha: its id and the code its image shows. */
    fun newCaptcha(): Pair<String, String> {
        val id = hex(8)
        val code = (1..5).map { random.nextInt(10) }.joinToString("")
        captchas[id] = code
        lastCaptchaCode = code
        if (captchas.size > 200) captchas.remove(captchas.keys.first())
        return id to code
    }

    fun lastCaptcha(): String? = lastCaptchaCode

    /**
     * Checks e-mail and password. A captcha answer, when sent, must match its image; after a failed
     * login for an e-mail the next one must carry it. Returns the new session (waiting for the
     * second factor on an account with a TOTP secret) and the reply: the user, or need_totp.
     */
    fun login(body: JsonObject): Pair<Session, JsonObject> {
        val email = body.str("email").trim().lowercase()
        val password = body.str("password")
        if (email.isEmpty() || password.isEmpty()) throw ApiError(400, "empty")
        val answer = body.str("captcha_answer").trim()
        if (answer.isNotEmpty() || email in failedLogins) {
            val expected = captchas.remove(body.str("captcha_id"))
            if (expected == null || expected != answer) throw ApiError(400, "captcha_required", captcha = true)
        }
        val u = users[email]
        if (u == null || u.password != password) {
            failedLogins += email
            throw ApiError(400, "bad_credentials", captcha = true)
        }
        failedLogins -= email
        val s = newSession(u.email, totpPending = u.totpSecret != null)
        val reply = if (s.totpPending) buildJsonObject { put("ok", false); put("need_totp", true) } else loginReply(u)
        return s to reply
    }

    /** Second step for an account with a TOTP secret: the code of the current 30-second step. */
    fun loginTotp(sid: String?, body: JsonObject): JsonObject {
        val s = session(sid)
        if (s == null || !s.totpPending || System.currentTimeMillis() - s.created > TOTP_STAGE_MS) throw ApiError(400, "expired")
        val u = users.getValue(s.email)
        if (!Totp.check(u.totpSecret!!, body.str("code").trim())) throw ApiError(400, "bad_code")
        s.totpPending = false
        return loginReply(u)
    }

    private fun loginReply(u: User) = buildJsonObject {
        put("ok", true)
        put("must_change_password", u.mustChange)
        put("user", u.json())
    }

    fun totpCode(email: String): String = Totp.code(users.getValue(email.lowercase()).totpSecret!!)

    fun setPassword(u: User, body: JsonObject): JsonObject {
        val password = body.str("password")
        if (password.length < 8) throw ApiError(400, "too_short")
        u.password = password
        u.mustChange = false
        return ok()
    }

    // ---- leads and trial ----------------------------------------------------------------------

    /** A lead; need=obuchenie (the trial form) answers a next link carrying a one-time trial key. */
    fun lead(body: JsonObject, base: String): JsonObject {
        if (body.str("name").isBlank() || body.str("phone").isBlank()) throw ApiError(400, "empty")
        if (!body.bool("consent")) throw ApiError(400, "consent")
        leads += body
        if (body.str("need") != "obuchenie") return ok()
        val key = hex(16)
        trialKeys[key] = TrialKey(body.str("name").trim())
        return buildJsonObject { put("ok", true); put("next", "$base/trial?k=$key") }
    }

    /** Redeems a trial key once: a TRIAL account with a generated password, logged in. */
    fun trialStart(body: JsonObject): Pair<Session, JsonObject> {
        val key = trialKeys[body.str("k")] ?: throw ApiError(400, "bad_key")
        if (key.used) throw ApiError(400, "used")
        val email = body.str("email").trim().lowercase()
        if (!EMAIL.matches(email)) throw ApiError(400, "bad_email")
        if (!body.bool("consent")) throw ApiError(400, "consent")
        if (email in users) throw ApiError(409, "exists")
        key.used = true
        val password = (1..10).map { PASSWORD_CHARS[random.nextInt(PASSWORD_CHARS.length)] }.joinToString("")
        val until = today.plusDays(TRIAL_DAYS).toString()
        val u = User(email, password, key.name.ifEmpty { null }, "STUDENT", "TRIAL", "FL", until, "edit", true, "trial", null, false)
        users[email] = u
        lots[email] = mutableListOf(); tickets[email] = mutableListOf(); read[email] = mutableSetOf(); opened[email] = mutableSetOf()
        return newSession(email) to buildJsonObject {
            put("ok", true); put("email", email); put("password", password); put("until", until)
        }
    }

    // ---- lots ---------------------------------------------------------------------------------

    fun lotsOf(email: String): List<JsonObject> = lots[email.lowercase()].orEmpty().toList()

    fun state(u: User) = buildJsonObject {
        put("lots", JsonArray(lots.getValue(u.email)))
        put("mode", u.mode)
    }

    /**
     * Creates (unknown id) or edits a lot. An edit sent with base_updated_at must name the stored
     * version (409 otherwise); every save gets a new updatedAt. New lots keep the client's id when it
     * is free, else get the next one; a TRIAL account holds two lots at most.
     */
    fun saveLot(u: User, body: JsonObject): JsonObject {
        writable(u)
        val src = body["lot"] as? JsonObject ?: throw ApiError(400, "bad_request")
        if (src.str("title").isBlank()) throw ApiError(400, "empty")
        val list = lots.getValue(u.email)
        val id = src.long("id")
        val i = if (id > 0) list.indexOfFirst { it.long("id") == id } else -1
        val base = body.strOrNull("base_updated_at")
        if (i < 0 && base != null) throw ApiError(404, "not_found")
        val stamp = nextStamp()
        if (i >= 0) {
            val old = list[i]
            if (base != null && base != old.strOrNull("updatedAt")) throw ApiError(409, "conflict")
            list[i] = JsonObject(old + src.filterKeys { it in LOT_FIELDS } + ("updatedAt" to JsonPrimitive(stamp)))
            return buildJsonObject { put("ok", true); put("updatedAt", stamp); put("created", false) }
        }
        if (u.level == "TRIAL" && list.size >= TRIAL_LOTS) throw ApiError(403, "trial_lots")
        val newId = if (id > 0 && lots.values.none { l -> l.any { it.long("id") == id } }) id else nextLotId
        nextLotId = maxOf(nextLotId, newId) + 1
        list.add(0, JsonObject(mapOf("id" to JsonPrimitive(newId)) + src.filterKeys { it in LOT_FIELDS } +
            mapOf("status" to JsonPrimitive("STUDY"), "updatedAt" to JsonPrimitive(stamp))))
        return buildJsonObject { put("ok", true); put("updatedAt", stamp); put("created", true) }
    }

    /** Moves a lot to another status; `from` must be the stored status. */
    fun setStatus(u: User, body: JsonObject): JsonObject {
        writable(u)
        val (i, lot) = findLot(u, body.long("lot"))
        val status = body.str("status")
        if (status !in STATUSES) throw ApiError(400, "bad_status")
        if (body.str("from") != lot.str("status")) throw ApiError(409, "conflict")
        lots.getValue(u.email)[i] = JsonObject(lot + mapOf("status" to JsonPrimitive(status), "updatedAt" to JsonPrimitive(nextStamp())))
        return ok()
    }

    /** Saves a calculation under a new calc id; base_calc_id must name the stored one (0: none). */
    fun saveCalc(u: User, body: JsonObject): JsonObject {
        writable(u)
        val (i, lot) = findLot(u, body.long("lot"))
        val c = body["calc"] as? JsonObject ?: throw ApiError(400, "bad_request")
        val current = (lot["calc"] as? JsonObject)?.long("calcId") ?: 0L
        if (body.long("base_calc_id") != current) throw ApiError(409, "conflict")
        val calcId = nextCalcId++
        val saved = buildJsonObject {
            put("calcId", calcId)
            for (k in listOf("price", "sale", "term", "roiTarget", "taxRate")) put(k, c.double(k))
            put("taxBase", c.str("taxBase").ifEmpty { "PROFIT" })
            put("costs", c["costs"] as? JsonObject ?: JsonObject(emptyMap()))
        }
        val status = lot.str("status").let { if (it == "STUDY") "CALC" else it }
        lots.getValue(u.email)[i] = JsonObject(lot + mapOf("calc" to saved, "status" to JsonPrimitive(status),
            "updatedAt" to JsonPrimitive(nextStamp())))
        return buildJsonObject { put("ok", true); put("calc_id", calcId) }
    }

    private fun findLot(u: User, id: Long): Pair<Int, JsonObject> {
        val list = lots.getValue(u.email)
        val i = list.indexOfFirst { it.long("id") == id }
        if (i < 0) throw ApiError(404, "not_found")
        return i to list[i]
    }

    private fun writable(u: User) {
        if (u.mode == "read") throw ApiError(403, "read_only")
    }

    /** Lot versions: Moscow time with milliseconds, strictly increasing. */
    private fun nextStamp(): String {
        lastStamp = maxOf(System.currentTimeMillis(), lastStamp + 1)
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(lastStamp), MSK).format(STAMP)
    }

    // ---- lessons, feed, course ----------------------------------------------------------------

    /** The member's group lessons and the common ones, from a week back on, by start. */
    fun lessons(u: User): JsonObject {
        val from = today.minusDays(7).toString()
        val items = lessons.filter { (it.strOrNull("group") == null || it.strOrNull("group") == u.group) && it.str("starts_at") >= from }
            .sortedBy { it.str("starts_at") }
        return buildJsonObject { put("items", JsonArray(items)) }
    }

    private fun locked(u: User, post: JsonObject) = post.strOrNull("level") == "FULL" && !u.full

    fun feed(u: User): JsonObject {
        val mine = read.getValue(u.email)
        val items = posts.sortedByDescending { it.str("published_at") }.map { p ->
            buildJsonObject {
                put("id", p.long("id")); put("title", p.str("title")); put("lead", p.strOrNull("lead"))
                put("category", p.strOrNull("category")); put("published_at", p.strOrNull("published_at"))
                put("locked", locked(u, p)); put("read", p.long("id") in mine)
            }
        }
        return buildJsonObject {
            put("items", JsonArray(items))
            put("unread", posts.count { it.long("id") !in mine })
            put("full", u.full)
        }
    }

    /** A post, marked read for the member (as the app marks it); a locked one comes without its body. */
    fun post(u: User, id: Long): JsonObject {
        val p = posts.firstOrNull { it.long("id") == id } ?: throw ApiError(404, "not_found")
        val isLocked = locked(u, p)
        read.getValue(u.email) += id
        return buildJsonObject {
            put("post", buildJsonObject {
                put("id", id); put("title", p.str("title")); put("lead", p.strOrNull("lead"))
                put("category", p.strOrNull("category")); put("published_at", p.strOrNull("published_at"))
                put("minutes", p.long("minutes")); put("locked", isLocked)
                put("html", if (isLocked) null else p.strOrNull("html"))
            })
        }
    }

    private fun modules(u: User) = course.filter { it.strOrNull("level") == null || u.full }

    private fun expired(u: User) = u.until != null && u.until < today.toString()

    fun courseList(u: User): JsonObject {
        val mine = opened.getValue(u.email)
        return buildJsonObject {
            put("modules", buildJsonArray {
                for (m in modules(u)) add(buildJsonObject {
                    put("module", m.str("module"))
                    put("items", JsonArray(m.arr("items").map { it.jsonObject }.map { item ->
                        buildJsonObject {
                            put("id", item.long("id")); put("title", item.str("title")); put("note", item.strOrNull("note"))
                            put("kind", item.str("kind")); put("pages", item.long("pages")); put("duration", item.long("duration"))
                            put("opened", item.long("id") in mine); put("draft", item.bool("draft"))
                        }
                    }))
                })
            })
            put("expired", expired(u))
            put("level", u.level)
        }
    }

    /** A course item the member may open (not a draft, access not expired); marks it opened. */
    fun courseItem(u: User, id: Long): JsonObject {
        val (module, item) = findItem(u, id)
        opened.getValue(u.email) += id
        return buildJsonObject {
            put("id", id); put("module", module); put("title", item.str("title")); put("note", item.strOrNull("note"))
            put("kind", item.str("kind")); put("pages", item.long("pages"))
            put("embed", item.strOrNull("embed")); put("html", item.strOrNull("html"))
        }
    }

    /** Page [p] (1-based) of a PDF item, as a PNG. */
    fun coursePage(u: User, id: Long, p: Int): ByteArray {
        val (_, item) = findItem(u, id)
        val pages = item.long("pages").toInt()
        if (item.str("kind") != "PDF" || p !in 1..pages) throw ApiError(404, "not_found")
        return Images.page(id, p, pages)
    }

    private fun findItem(u: User, id: Long): Pair<String, JsonObject> {
        for (m in modules(u)) for (it in m.arr("items")) {
            val item = it.jsonObject
            if (item.long("id") != id) continue
            if (item.bool("draft")) throw ApiError(404, "not_found")
            if (expired(u)) throw ApiError(403, "expired")
            return m.str("module") to item
        }
        throw ApiError(404, "not_found")
    }

    // ---- support, partner, showcase, web cabinet ----------------------------------------------

    fun ticketsOf(email: String): List<JsonObject> = tickets[email.lowercase()].orEmpty().toList()

    fun tickets(u: User) = buildJsonObject { put("items", JsonArray(tickets.getValue(u.email).sortedByDescending { it.long("id") })) }

    fun support(u: User, body: JsonObject): JsonObject {
        val message = body.str("message").trim()
        if (message.isEmpty()) throw ApiError(400, "empty")
        val now = LocalDateTime.now(MSK).format(PLAIN)
        val id = nextTicketId++
        tickets.getValue(u.email) += buildJsonObject {
            put("id", id); put("topic", body.str("topic").ifBlank { "question" }); put("status", "NEW"); put("created_at", now)
            put("messages", buildJsonArray { add(buildJsonObject { put("role", u.role); put("body", message); put("created_at", now) }) })
        }
        return ok()
    }

    /** Partner cabinet: terms for everyone; code, clients, payouts and figures for a partner. */
    fun partner(u: User): JsonObject {
        val p = partners[u.email]?.jsonObject ?: return buildJsonObject { put("partner", JsonNull); put("terms", partnerTerms) }
        val clients = p.arr("clients").map { it.jsonObject }
        val payouts = p.arr("payouts").map { it.jsonObject }
        fun sum(status: String) = payouts.filter { it.str("status") == status }.sumOf { it.long("amount_kop") }
        return buildJsonObject {
            put("partner", p.obj("partner"))
            put("terms", partnerTerms)
            put("stats", buildJsonObject {
                put("clicks7", p.long("clicks7")); put("clicks30", p.long("clicks30"))
                put("leads", clients.size)
                put("paid", clients.count { it.arr("paid").isNotEmpty() && !it.bool("refund") })
                put("HOLD", sum("HOLD")); put("READY", sum("READY")); put("PAID", sum("PAID"))
            })
            put("clients", JsonArray(clients))
            put("payouts", JsonArray(payouts))
        }
    }

    fun siteLots() = buildJsonObject { put("items", siteLots) }

    fun siteLot(n: Int): JsonObject? = siteLots.getOrNull(n - 1)?.jsonObject

    /** A one-time link into the web cabinet, valid for five minutes. */
    fun webLink(u: User): JsonObject {
        val t = hex(16)
        webTokens[t] = WebToken(u.email, System.currentTimeMillis() + WEB_TOKEN_MS)
        return buildJsonObject { put("ok", true); put("url", "/api/v1/auth/web?t=$t") }
    }

    /** Redeems a web-cabinet token once: a new session for its member, or null. */
    fun redeemWeb(t: String): Session? {
        val tok = webTokens.remove(t) ?: return null
        return if (tok.expires < System.currentTimeMillis()) null else newSession(tok.email)
    }

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun hex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Replaces "@+N…" / "@-N…" strings by today (Moscow) plus N days, keeping the rest. */
    private fun expandDates(e: JsonElement): JsonElement = when (e) {
        is JsonObject -> JsonObject(e.mapValues { expandDates(it.value) })
        is JsonArray -> JsonArray(e.map { expandDates(it) })
        is JsonPrimitive -> if (e.isString) REL.matchEntire(e.content)?.let {
            JsonPrimitive(today.plusDays(it.groupValues[1].toLong()).toString() + it.groupValues[2])
        } ?: e else e
    }

    private class TrialKey(val name: String, var used: Boolean = false)
    private class WebToken(val email: String, val expires: Long)

    private companion object {
        val REL = Regex("""@([+-]\d+)(.*)""", RegexOption.DOT_MATCHES_ALL)
        val EMAIL = Regex("""[^@\s]+@[^@\s]+\.[^@\s]+""")
        val STAMP: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
        val PLAIN: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        const val PASSWORD_CHARS = "abcdefghijkmnpqrstuvwxyz23456789"
        const val TOTP_STAGE_MS = 5 * 60_000L
        const val WEB_TOKEN_MS = 5 * 60_000L
        const val TRIAL_DAYS = 7L
        const val TRIAL_LOTS = 2
        val MUST_CHANGE_ALLOWED = setOf("/api/v1/set-password", "/api/v1/logout", "/api/v1/me")
        val STATUSES = setOf("STUDY", "CALC", "APPROVED", "BID", "WON", "LOST", "DROPPED")
        val LOT_FIELDS = setOf(
            "title", "type", "auctionType", "region", "caseNo", "debtor", "organizer", "etp", "lotNo", "auctionNo",
            "efrsb", "etpUrl", "startPrice", "deposit", "deadline", "viewDate", "notes", "efrsbLot", "srcText", "pp",
        )
    }
}

/** An error reply: the HTTP status and the body {"error": …, "captcha": …}. */
class ApiError(val status: Int, val error: String, val captcha: Boolean = false) : Exception(error)

class User(
    val email: String, var password: String, val name: String?, val role: String, val level: String,
    val subject: String?, val until: String?, val mode: String, val efrsb: Boolean, val group: String?,
    val totpSecret: String?, var mustChange: Boolean,
) {
    val full: Boolean get() = level == "FULL" || role == "ADMIN"

    /** The profile as the app's UserInfo reads it. */
    fun json() = buildJsonObject {
        put("name", name); put("role", role); put("access_level", level); put("subject", subject)
        put("access_until", until); put("mode", mode); put("efrsb", efrsb)
    }
}

/** A login session; [totpPending] until the second factor is passed. */
class Session(val id: String, val email: String, var totpPending: Boolean, val created: Long)

internal val MSK: ZoneOffset = ZoneOffset.ofHours(3)

// Lenient readers over kotlinx JSON: absent or null values give "", 0, false or an empty container.
internal fun JsonObject.strOrNull(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
internal fun JsonObject.str(k: String): String = strOrNull(k) ?: ""
internal fun JsonObject.long(k: String): Long = this[k]?.long() ?: 0L
internal fun JsonObject.double(k: String): Double = (this[k] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.toDoubleOrNull() } ?: 0.0
internal fun JsonObject.bool(k: String): Boolean = (this[k] as? JsonPrimitive)?.let { it.booleanOrNull ?: (it.contentOrNull == "1") } ?: false
internal fun JsonObject.obj(k: String): JsonObject = this[k] as? JsonObject ?: JsonObject(emptyMap())
internal fun JsonObject.arr(k: String): JsonArray = this[k] as? JsonArray ?: JsonArray(emptyList())
internal fun JsonElement.long(): Long =
    (this as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() ?: it.contentOrNull?.toDoubleOrNull()?.toLong() } ?: 0L
