/*
 * Unit checks of how the shared appJson instance reads loosely typed server JSON into Lot,
 * PpSettings, EfDist, EfLot and FeedList. Numbers and numeric strings give the same value, and
 * unknown keys are skipped. Unreadable values fall back to a default, or to null for nullable
 * fields.
 */
package ru.jallario.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FlexTest {
    /**
     * Reified, so each call names the target type and appJson picks the matching serializer.
     */
    private inline fun <reified T> decode(json: String): T = appJson.decodeFromString(json)

    @Test
    fun numbersAndNumericStringsReadAlikeAndJunkGivesDefaults() {
        val lot = decode<Lot>(
            """{"id":"42","caseNo":4015,"lotNo":" 7 ","auctionNo":null,"srcText":{"a":1},
               "startPrice":"1500.5","deposit":"lots","efrsbLot":12.9,"status":null,"extra":[1],
               "pp":{"start":1000,"step":"10","days":"7","count":3.9,"cutoff":null}}""",
        )
        // FlexLong/FlexString/FlexDouble; unknown keys are ignored, a null status keeps its default
        assertEquals(listOf(42L, 12L), listOf(lot.id, lot.efrsbLot))
        // The number 4015 becomes the string "4015", " 7 " is trimmed to "7", and both null and an
        // object give "".
        assertEquals(listOf("4015", "7", "", ""), listOf(lot.caseNo, lot.lotNo, lot.auctionNo, lot.srcText))
        assertEquals(listOf(1500.5, 0.0), listOf(lot.startPrice, lot.deposit))
        assertEquals("STUDY", lot.status)
        // FlexInt drops the fraction
        assertEquals(PpSettings(start = 1000.0, step = 10.0, days = 7, count = 3, cutoff = 0.0), lot.pp)
        // A word where a number belongs gives the default 0.
        assertEquals(0, decode<PpSettings>("""{"days":"week"}""").days)
    }

    @Test
    fun nullableFlexKeepsNullForJunk() {
        val dist = decode<EfDist>("""{"median":"12.5","p25":null,"p75":"n/a","n":"3"}""")
        // Nullable fields behave differently: null and "n/a" both stay null instead of becoming 0.
        assertEquals(EfDist(median = 12.5, p25 = null, p75 = null, n = 3), dist)
        val ef = decode<EfLot>("""{"p":"12345","dep":99.7,"st":"step","depp":[5]}""")
        // 99.7 read as a long is truncated to 99, and "step" gives null.
        assertEquals(listOf(12345L, 99L, null), listOf(ef.p, ef.dep, ef.st))
        assertNull(ef.depp)
    }

    @Test
    fun flexBoolReadsTrueAndOneOnly() {
        val feed = decode<FeedList>(
            """{"unread":"5","full":"1","items":[
               {"id":1,"locked":"TRUE","read":1},{"id":"2","locked":"yes","read":"1.0"},{"locked":null,"read":{}}]}""",
        )
        assertEquals(5 to true, feed.unread to feed.full)
        assertEquals(listOf(1L, 2L, 0L), feed.items.map { it.id })
        // "TRUE" and the number 1 give true; "yes", "1.0", null and an object all give false.
        assertEquals(listOf(true to true, false to false, false to false), feed.items.map { it.locked to it.read })
        assertEquals(false, decode<FeedList>("""{"full":0}""").full)
    }
}
