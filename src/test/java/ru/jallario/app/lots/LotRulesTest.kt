package ru.jallario.app.lots

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.jallario.app.App
import ru.jallario.app.R
import ru.jallario.stubs.device.Device
import ru.jallario.stubs.device.DeviceTest
import ru.jallario.stubs.device.Host

/** The error paths of the lot screens: a calc save conflict, read-only refusal, the trial limit. */
@RunWith(RobolectricTestRunner::class)
class LotRulesTest : DeviceTest() {
    /** Another device saves the calc first: this one's save gets the conflict message, the other calc stays. */
    @Test
    fun calcSaveConflict() = Device.run {
        val title = "Nissan X-Trail, 2011"
        enter("full@club.test", "full-pass-1")
        tap(str(R.string.tab_lots)); tap(title); waitFor(str(R.string.calc_max_label))
        val base = lot("full@club.test", title).calc("calcId")
        val body = """{"lot":101,"base_calc_id":$base,"calc":{"price":1000000,"sale":1500000,"term":2,"taxRate":13}}"""
        (app as App).container.http.newCall(Request.Builder().url(Host.server.base + "/api/v1/lot/calc")
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
        type(str(R.string.calc_sale), "1700000")
        tap(str(R.string.calc_save)); waitFor(str(R.string.save_conflict))
        assertEquals("1000000.0", lot("full@club.test", title).calc("price"))
    }

    /** Read-only: no add on the dashboard, the web cabinet from the lots tab, no register, no save/status/edit. */
    @Test
    fun readOnlyMemberCannotEdit() = Device.run {
        val writes = { Host.server.requests.count { it.startsWith("POST /api/v1/lot/") } }
        val before = writes()
        enter("read@club.test", "read-pass-1")
        waitFor("Kia Rio, 2017")
        assertFalse(has(str(R.string.lots_add)))
        tap(str(R.string.tab_lots))
        assertFalse(has(str(R.string.ef_entry_title)))
        tap(str(R.string.lots_add))
        until { opened().any { "/api/v1/auth/web?t=" in it.dataString.orEmpty() } }
        tap("Kia Rio, 2017"); waitFor(str(R.string.calc_local_note))
        assertFalse(has(str(R.string.status_change_chip, str(R.string.status_calc))))
        type(str(R.string.calc_sale), "900000")
        assertFalse(has(str(R.string.calc_save)))
        tap(str(R.string.lot_tab_data)); waitFor(str(R.string.data_open_web))
        assertFalse(has(str(R.string.edit_title)))
        assertEquals(before, writes())
    }

    /** TRIAL: the short cost list; a second lot is saved, the third is refused with the trial message. */
    @Test
    fun trialMembersThirdLotIsRefused() = Device.run {
        enter("trial@club.test", "trial-pass-1")
        tap(str(R.string.lots_add))
        type(str(R.string.edit_name), "Гараж")
        tap(str(R.string.edit_save)); waitFor(str(R.string.calc_full_note))
        assertEquals(2, Host.server.lotsOf("trial@club.test").size)
        back(); tap(str(R.string.lots_add))
        type(str(R.string.edit_name), "Дача")
        tap(str(R.string.edit_save)); waitFor(str(R.string.edit_err_trial))
        assertEquals(2, Host.server.lotsOf("trial@club.test").size)
    }
}
