/*
 * Repository tests against the stub server, using RepoTest's signIn, repo and app. Each case signs
 * in as a fixture member and calls repo methods. It then checks the returned Res and the feed,
 * course and tickets flows, and sometimes compares them with the server's own records through
 * Host.server.
 */
package ru.jallario.app.data

import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.stubs.device.Host

/** Jobs 4, 13–16, 19, 24 at the data layer: feed, materials, support, partner, showcase, web cabinet. */
@RunWith(RobolectricTestRunner::class)
class RepoContentTest : RepoTest() {
    @Test
    fun feedReadMarksAndLockedPost() = runBlocking {
        signIn("read@club.test", "read-pass-1")
        // Unread goes from 4 to 3 to 2. Opening a post marks it read even when it comes back
        // locked, and refreshFeed shows that the server kept both marks.
        assertEquals(4, repo.feed.value.data!!.unread)
        assertNotNull((repo.post(1) as Res.Ok).value.html)
        assertEquals(3, repo.feed.value.data!!.unread)
        // A post above the member's level comes locked, without its text.
        val locked = (repo.post(3) as Res.Ok).value
        assertTrue(locked.locked)
        assertNull(locked.html)
        assertEquals(2, repo.feed.value.data!!.unread)
        repo.refreshFeed()
        val feed = repo.feed.value.data!!
        assertEquals(2, feed.unread)
        assertEquals(listOf(1L, 3L), feed.items.filter { it.read }.map { it.id }.sorted())
    }

    @Test
    fun courseListAndMaterials() = runBlocking {
        signIn("read@club.test", "read-pass-1")
        repo.refreshCourse()
        // Module items flatten to these ids in order. Item 62 is listed but, as a draft, cannot be
        // opened below.
        assertEquals(listOf(51L, 52L, 61L, 62L), repo.course.value.data!!.modules.flatMap { m -> m.items.map { it.id } })
        assertNotNull((repo.material(61) as Res.Ok).value.html)
        assertEquals(404, (repo.material(62) as Res.Err).code)   // a draft
        assertEquals(404, (repo.material(81) as Res.Err).code)   // a FULL module
        assertEquals(4, (repo.material(52) as Res.Ok).value.pages)
        // The page URL from pdfPageUrl is fetched through the container's OkHttp client and must
        // answer with a PNG; use closes the response.
        app.container.http.newCall(Request.Builder().url(repo.pdfPageUrl(52, 1)).build()).execute().use {
            assertEquals("image/png", it.header("Content-Type"))
        }
        repo.refreshCourse()
        // Material 61 was opened above, so a fresh course load reports it as opened.
        assertTrue(repo.course.value.data!!.modules.flatMap { it.items }.first { it.id == 61L }.opened)
    }

    @Test
    fun supportPartnerShowcaseAndWebCabinet() = runBlocking {
        // The test waits until auth leaves Checking so the guest URL is read from a settled state.
        // Before sign-in it is plain /app.html; after sign-in it is an auth link with a t
        // parameter.
        repo.auth.await { it != Auth.Checking }
        assertEquals(Host.server.base + "/app.html", repo.webCabinetUrl())
        repo.refreshSiteLots()
        assertTrue(repo.siteLots.value.data!!.all { it.url!!.startsWith("https://") })

        signIn("full@club.test", "full-pass-1")
        val before = Host.server.ticketsOf("full@club.test").size
        assertTrue(repo.sendSupport("question", "  Не открывается PDF ") is Res.Ok)
        assertEquals(before + 1, Host.server.ticketsOf("full@club.test").size)
        // The new ticket is first in tickets and holds one message whose body has lost the
        // surrounding spaces.
        assertEquals("Не открывается PDF", repo.tickets.value.data!!.first().messages.single().body)
        repo.refreshPartner()
        val p = repo.partner.value.data!!
        assertNotNull(p.partner!!.code)
        assertTrue(p.stats != null && p.clients.isNotEmpty() && p.terms != null)
        assertTrue(repo.webCabinetUrl().startsWith(Host.server.base + "/api/v1/auth/web?t="))
    }
}
