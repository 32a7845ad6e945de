package ru.jallario.app.member

import android.app.NotificationManager
import android.content.Intent
import androidx.browser.customtabs.CustomTabsIntent
import coil3.SingletonImageLoader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.jallario.app.App
import ru.jallario.app.BuildConfig
import ru.jallario.app.R
import ru.jallario.app.domain.Fmt
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.DeviceTest
import ru.jallario.stubs.device.Host

internal const val FULL = "full@club.test"

/** Logs in and answers the first-run notification sheet with "later". */
internal fun Device.enterAs(email: String, password: String) {
    logIn(email, password)
    tap(str(R.string.ask_later)); waitGone(str(R.string.ask_title))
}

/** Opens the row [title] of the More tab. */
internal fun Device.more(title: Int) { tap(str(R.string.tab_more)); tap(str(title)) }

internal fun Device.until(check: () -> Boolean) {
    repeat(75) { if (check()) return; pause(200) }
    throw AssertionError("condition not met; screen: ${texts()}")
}

/** Waits until the app has asked to open a link that [check] accepts, and returns that link's intent. */
internal fun Device.opens(check: (String) -> Boolean): Intent {
    val seen = mutableListOf<Intent>()
    until { seen += opened(); seen.any { check(it.dataString.orEmpty()) } }
    return seen.first { check(it.dataString.orEmpty()) }
}

internal fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content

/** Jobs 13–19 and 24 (PLAN.md section 5) through MainActivity on the device. */
@RunWith(RobolectricTestRunner::class)
class MemberTest : DeviceTest() {
    /** Job 13: unread count, a read post clears its mark, a locked post says so and leads to support. */
    @Test
    fun feedMarksPostsReadAndLockedPostOffersSupport() = Device.run {
        enterAs("read@club.test", "read-pass-1")
        tap(str(R.string.tab_feed))
        waitFor(str(R.string.feed_locked))
        val unread = { texts().let { it[it.indexOf(str(R.string.dash_feed)) + 1] } }
        assertEquals("4", unread())
        tap("Одиннадцать заявок"); waitFor("Цена периода — не цена сделки"); back()
        until { unread() == "3" }
        tap("Закрытый разбор"); waitFor(str(R.string.post_locked))
        assertFalse(has("На повторных торгах начальная цена"))
        tap(str(R.string.post_ask)); waitFor(str(R.string.support_new))
    }

    /** Job 14: the member's card, and every row opens its screen. */
    @Test
    fun moreRowsOpenTheirScreens() = Device.run {
        enterAs(FULL, "full-pass-1")
        tap(str(R.string.tab_more))
        waitFor("Иван Полный"); assertTrue(has(str(R.string.level_full)))
        mapOf(R.string.more_materials to "Модуль 5", R.string.more_support to str(R.string.support_new),
            R.string.more_notif to str(R.string.notif_periods), R.string.more_profile to str(R.string.profile_version),
            R.string.more_partner to str(R.string.partner_terms)).forEach { (row, shows) -> tap(str(row)); waitFor(shows); back() }
        tap(str(R.string.more_web))
        opens { "/api/v1/auth/web?t=" in it }
    }

    /** Job 15: modules, a draft that does not open, a text material, PDF pages loaded with the session, a video's page. */
    @Test
    fun materialsShowTextAndPdfPages() = Device.run {
        enterAs(FULL, "full-pass-1")
        more(R.string.more_materials)
        waitFor("Модуль 8")
        tap("Налоги при перепродаже")
        tap("Ц1, Ц2, Ц3 и рентабельность"); waitFor("Ц1 — цена входа"); back()
        tap("Чек-лист"); waitFor(str(R.string.mat_page, 4, 4))
        val pages = (1..4).map { Host.server.base + "/api/v1/course/page?id=52&p=$it" }
        until { SingletonImageLoader.get(app).memoryCache!!.keys.map { it.key }.containsAll(pages) }
        assertFalse(Host.server.requests.any { "course/item?id=62" in it })
        back(); tap("Запись занятия")
        until { webPages() == listOf(Host.server.base + "/media/video?id=51") }
        back(); back(); tap(str(R.string.more_logout))
        tap(str(R.string.start_demo))
        more(R.string.more_materials); tap("Запись занятия")
        waitFor(str(R.string.mat_video_none)); assertTrue(webPages().isEmpty())
    }

    /** Job 16: tickets with statuses and answers; a too short text is held back; a sent one joins the list. */
    @Test
    fun supportSendsTicketThatJoinsTheList() = Device.run {
        enterAs(FULL, "full-pass-1")
        more(R.string.more_support)
        waitFor(str(R.string.support_answer))
        assertTrue(has(str(R.string.ticket_done)) && has(str(R.string.ticket_work)))
        type(str(R.string.support_text), "Помогите")
        tap(str(R.string.support_send)); waitFor(str(R.string.support_too_short))
        tap(str(R.string.topic_payment))
        type(str(R.string.support_text), "Не проходит оплата картой")
        tap(str(R.string.support_send)); waitFor(str(R.string.support_sent))
        until { texts().count { it == str(R.string.topic_payment) } == 2 }
        assertTrue(has(str(R.string.ticket_new)))
        assertEquals("payment", Host.server.ticketsOf(FULL).last().str("topic"))
    }

    /** Job 17: the first-run sheet once (its answer kept), permission denied then granted, a switch, the sample. */
    @Test
    fun notificationSheetPermissionSwitchesAndSample() {
        Device.run {
            logIn(FULL, "full-pass-1")
            tap(str(R.string.ask_allow)); answerPermission(false)
            waitGone(str(R.string.ask_title))
        }
        Device.restart()
        Device.run {
            val container = (app as App).container
            val reminders = { alarms().map { shadowOf(it.operation).savedIntent.dataString!! } }
            waitFor("Nissan X-Trail"); pause(500)
            assertFalse(has(str(R.string.ask_title)))
            more(R.string.more_notif)
            tap(str(R.string.notif_allow)); answerPermission(true)
            waitGone(str(R.string.notif_off_title))
            assertTrue(reminders().any { "dl-" in it })
            toggle(1)   // deadlines (and viewings) off
            until { reminders().isNotEmpty() && reminders().none { "dl-" in it || "vw-" in it } }
            assertFalse(runBlocking { container.prefs.reminders.first() }.deadlines)
            tap(str(R.string.notif_sample))
            val text = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single().extras.getString("android.text")!!
            assertTrue(text, Host.server.lotsOf(FULL).any { it.str("title") in text })
        }
    }

    /** Job 18: name, level, access date, version; the deletion request goes to support as a service ticket; logout. */
    @Test
    fun profileShowsAccessAndSendsDeletionRequest() = Device.run {
        enterAs(FULL, "full-pass-1")
        more(R.string.more_profile)
        val until = Fmt.isoDate(Host.server.user(FULL)!!.str("access_until"))
        listOf("Иван Полный", str(R.string.level_full), until, "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            .forEach { assertTrue(it, has(it)) }
        tap(str(R.string.profile_delete)); tap(str(R.string.profile_delete_confirm))
        waitFor(str(R.string.profile_delete_sent))
        val ticket = Host.server.ticketsOf(FULL).last()
        assertEquals("service", ticket.str("topic"))
        assertEquals(str(R.string.profile_delete_ticket), ticket.getValue("messages").jsonArray[0].jsonObject.str("body"))
        tap(str(R.string.more_logout)); waitFor(str(R.string.show_hero))
    }

    /** Job 19: status, link, results, clients, payouts, terms; the web cabinet from the page. */
    @Test
    fun partnerShowsCabinetAndOpensWeb() = Device.run {
        enterAs(FULL, "full-pass-1")
        more(R.string.more_partner)
        waitFor(str(R.string.partner_status_active))
        listOf("https://shop.example/obuchenie/?p=IVAN7", str(R.string.partner_clicks_value, 12, 34), "Клиент № 1", "2026-11",
            str(R.string.partner_payout_rule_value, Fmt.rub(5000.0))).forEach { assertTrue(it, has(it)) }
        tap(str(R.string.partner_open_web))
        opens { "/api/v1/auth/web?t=" in it }
    }

    /** Job 24: a Custom Tab with the one-time link that signs the browser in; /app.html when the link fails or in the demo. */
    @Test
    fun webCabinetOpensSignedLinkElseAppPage() = Device.run {
        val page = Host.server.base + "/app.html"
        enterAs(FULL, "full-pass-1")
        more(R.string.more_web)
        val tab = opens { it.startsWith(Host.server.base + "/api/v1/auth/web?t=") }
        assertTrue(tab.hasExtra(CustomTabsIntent.EXTRA_SESSION))
        OkHttpClient().newCall(Request.Builder().url(tab.dataString!!).build()).execute().use { assertTrue("Иван Полный" in it.body.string()) }
        Host.server.faults["/api/v1/auth/web-link"] = 500
        try { tap(str(R.string.more_web)); opens { it == page } } finally { Host.server.faults.clear() }
        tap(str(R.string.more_logout))
        tap(str(R.string.start_demo))
        val posts = Host.server.requests.count { "web-link" in it }
        more(R.string.more_web); opens { it == page }
        assertEquals(posts, Host.server.requests.count { "web-link" in it })
    }
}
