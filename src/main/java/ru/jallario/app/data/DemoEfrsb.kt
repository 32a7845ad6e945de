/*
 * Supplies fixed demo data for bankruptcy-trading screens: overview statistics, lot cards with
 * filtering and sorting, a single lot by id, and an analogs report. Every call rebuilds its
 * objects. Each date-time string is computed from a given day, which defaults to Times.todayMsk(),
 * so the data stays current relative to that day. The brief list, the page and the single-lot
 * lookup all come from the private cards list, so editing a lot there changes all three.
 */
package ru.jallario.app.data

import java.time.LocalDate

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

import ru.jallario.app.domain.Times

object DemoEfrsb {

    /**
     * Shifts today by plusDays (negative for the past) and appends the time after a space, so -6
     * with "09:00:00" gives the ISO date six days back followed by " 09:00:00". This fixed-width
     * format lets page sort deadlines by plain string comparison.
     */
    private fun dateTime(today: LocalDate, plusDays: Long, time: String = "00:00:00"): String =
        today.plusDays(plusDays).toString() + " $time"

    fun overview(): EfOverview {
        // The totals agree with the lists below: categories sum to lots (412+238+201+119+96+182 =
        // 1248), types to open (655+218 = 873) and statuses to withResult (301+164+52 = 517).
        // Keep them in step when editing.
        val totals = EfTotals(lots = 1248, open = 873, auctions = 655, po = 498, withResult = 517, sold = 301)
        val updated = Times.todayMsk().toString() + " 09:12:00"
        val regions = listOf(
            EfCount("78", "Санкт-Петербург", 141),
            EfCount("77", "Москва", 133),
            EfCount("47", "Ленинградская область", 92),
            EfCount("60", "Псковская область", 38),
            EfCount("53", "Новгородская область", 27),
        )
        // These codes are the keys of catNameByCode and the cat values of the lot cards, which
        // page filters on.
        val categories = listOf(
            EfCount("auto", "Автомобили", 412),
            EfCount("flat", "Квартиры", 238),
            EfCount("land", "Земля", 201),
            EfCount("commercial", "Нежилое", 119),
            EfCount("equipment", "Оборудование", 96),
            EfCount("debt", "Права требования", 182),
        )
        val types = listOf(
            EfCount(name = "Публичное предложение", n = 655),
            EfCount(name = "Открытый аукцион", n = 218),
        )
        val statuses = listOf(
            EfCount(name = "Продано", n = 301),
            EfCount(name = "Не состоялись", n = 164),
            EfCount(name = "Оставлено кредитором", n = 52),
        )
        // The last number of each row equals the seventh argument of the matching categoryStats
        // row: 96, 41 and 22.
        val ratios = listOf(
            EfRatio("Автомобили", 0.71, 96),
            EfRatio("Квартиры", 0.64, 41),
            EfRatio("Земля", 0.38, 22),
        )
        // The second argument repeats the category's count from categories: 412, 238 and 201.
        val categoryStats = listOf(
            EfCatStat("Автомобили", 412, 160, 118, 61, 41250000, 96, 34, 88),
            EfCatStat("Квартиры", 238, 77, 49, 19, 218000000, 41, 52, 37),
            EfCatStat("Земля", 201, 64, 21, 14, 69000000, 22, 71, 19),
        )
        // Repeats the code-to-name pairs of categories as a JSON object, so a code added there
        // needs an entry here too.
        val catNameByCode = buildJsonObject {
            for ((code, name) in listOf(
                "auto" to "Автомобили",
                "flat" to "Квартиры",
                "land" to "Земля",
                "commercial" to "Нежилое",
                "equipment" to "Оборудование",
                "debt" to "Права требования",
            )) {
                put(code, JsonPrimitive(name))
            }
        }
        // The keys are the kind values of the cards: PublicOffer for lots 9001 and 9003,
        // OpenAuction for 9002 and 9004.
        val typeNameByCode = buildJsonObject {
            put("PublicOffer", JsonPrimitive("Публичное предложение"))
            put("OpenAuction", JsonPrimitive("Открытый аукцион"))
        }
        return EfOverview(
            totals = totals,
            lastPub = updated,
            regions = regions,
            cats = categories,
            kinds = types,
            results = statuses,
            ratio = ratios,
            catStats = categoryStats,
            catNamesRaw = catNameByCode,
            kindNamesRaw = typeNameByCode,
        )
    }

    /**
     * Replaces each card's steps with their count, which is 8 for lot 9001. The dates move with
     * today because the cards are rebuilt on every call.
     */
    fun lots(today: LocalDate = Times.todayMsk()): List<EfLotBrief> = cards(today).map { l ->
        EfLotBrief(
            l.id, l.cat, l.kind, l.po, l.steps.size,
            d = l.d, p = l.p, dep = l.dep,
            depp = l.depp, pl = l.pl, at = l.at,
            dt = l.dt, bp = l.bp, bn = l.bn,
            rn = l.rn,
        )
    }

    fun page(q: EfQuery, today: LocalDate = Times.todayMsk()): EfLotsPage {
        // The search text is trimmed and lowercased once, so "  МЭТС " and "мэтс" match the same
        // lots.
        val text = q.q.trim().lowercase()
        var out = lots(today).filter { l ->
            if (q.cat.isNotEmpty() && l.cat != q.cat) return@filter false
            // "po" keeps only lots with po set, and any other non-empty kind keeps only lots
            // without it.
            if (q.kind.isNotEmpty() && (q.kind == "po") != l.po) return@filter false
            // A null platform counts as empty. "мэтс" finds lot 9001 through its platform name
            // alone.
            if (text.isNotEmpty() && !l.d.lowercase().contains(text) && !(l.pl ?: "").lowercase().contains(text)) return@filter false
            true
        }
        // Missing values sort last. A null price counts as 0 for "dear" and as Long.MAX_VALUE for
        // "cheap", and a null deadline becomes "9999", which sorts after any date with an earlier
        // year. Any other sort value keeps the card order, and because the sorts are stable, ties
        // keep it too.
        out = when (q.sort) {
            "dear" -> out.sortedByDescending { it.p ?: 0L }
            "cheap" -> out.sortedBy { it.p ?: Long.MAX_VALUE }
            "deadline" -> out.sortedBy { it.at ?: "9999" }
            else -> out
        }
        return EfLotsPage(items = out, total = out.size, page = 20)
    }

    /**
     * Returns null when no card has the id.
     */
    fun lot(id: Long, today: LocalDate = Times.todayMsk()): EfLot? = cards(today).find { it.id == id }

    /**
     * Only the example and open-lot date strings depend on today; everything else is constant.
     */
    fun analogs(today: LocalDate = Times.todayMsk()): EfAnalogs {
        val attributes = buildJsonObject {
            put("cat_name", JsonPrimitive("Автомобили"))
            put("brand", JsonPrimitive("Nissan"))
            put("model", JsonPrimitive("X-Trail"))
            put("year", JsonPrimitive(2011))
        }
        val priceDist = EfDist(p25 = 1.28e8, median = 1.12e8, p75 = 0.1415e9, n = 9)
        val ratioDist = EfDist(p25 = 0.78, median = 0.66, p75 = 0.91, n = 8)
        val po = EfPo()
        val years = listOf(
            EfYear(year = 2025, sold = 6, median = 121_000_000),
            EfYear(year = 2026, sold = 8, median = 131_500_000),
        )
        // The sold examples carry a sale price and a day count, while the failed one has only a
        // start price.
        val examples = listOf(
            EfExample("Nissan X-Trail, 2012 г. в., пробег 168 000 км", 2012,
                rn = "Санкт-Петербург", at = dateTime(today, -21), state = "sold",
                price = 131_000_000, start = 149_000_000, days = 33),
            EfExample("Nissan X-Trail, 2010 г. в.", 2010,
                rn = "Ленинградская область", at = dateTime(today, -48), state = "sold",
                price = 118_500_000, start = 140_000_000, days = 41),
            EfExample("Nissan X-Trail, 2011 г. в., АКПП", 2011,
                rn = "Москва", at = dateTime(today, -63), state = "failed",
                start = 162_000_000),
        )
        // Repeats lot 9001 from the cards with the same id, price, deadline and region, so lot can
        // open it by id.
        val lotsOpen = listOf(
            EfOpenLot(9001L, 98600000, "Toyota RAV4, 2016 г. в., пробег 142 000 км", true,
                dateTime(today, 9, "15:00:00"), "Новгородская область"),
        )
        // The counts agree: 14 sold plus 9 failed gives 23 closed, and the yearly dynamics add up
        // to 14 sold (6 + 8).
        return EfAnalogs(
            detectedRaw = attributes,
            criteria = "Nissan X-Trail, 2009–2013 г.",
            scope = "all",
            years = 2,
            sold = 14, failed = 9, closed = 23,
            liquidity = 0.64,
            price = priceDist,
            ratio = ratioDist,
            ads = 6,
            po = po,
            dynamics = years,
            examples = examples,
            openLots = lotsOpen,
        )
    }

    /**
     * Step i runs from day 5i−6 to day 5i−2 relative to today. Step 1 covers days −6 to −2, step 2
     * covers −1 to +3 and so contains today, and the deadline at +9 falls on the first day of step
     * 4. Step 6 reaches the 49,300,000 floor (factor 0.5), and steps 7 and 8 are held there. The
     * other lots' deposits also follow depp: 20% of 27,500,000 is 5,500,000, and 10% of
     * 1,860,000,000 is 186,000,000.
     */
    private fun cards(today: LocalDate): List<EfLot> {
        // Public offer schedule: the price drops by 10% each period, but not below half of the start price
        val ppSteps = (0 until 8).map { i ->
            EfStep(
                n = i + 1,
                from = dateTime(today, i * 5 - 6L),
                to = dateTime(today, i * 5 - 2L),
                price = (98_600_000.0 * (1.0 - i * 0.1)).toLong().coerceAtLeast(49_300_000),
            )
        }
        // Deposits follow depp: 20% of 98,600,000 is 19,720,000 and 10% of 412,000,000 is
        // 41,200,000. The auction step of lot 9002 is 5% of its price, 20,600,000. Each msg repeats
        // the number of that lot's latest announcement.
        return listOf(
            EfLot(
                id = 9001, n = 1, p = 98_600_000, dep = 19_720_000,
                depp = 20.0,
                cat = "auto", catName = "Автомобили", kind = "PublicOffer",
                kindName = "Публичное предложение", po = true,
                d = "Toyota RAV4, 2016 г. в., VIN JTMDDREV00D000000, пробег 142 000 км, г. Великий Новгород",
                url = "https://fedresurs.ru/",
                pl = "МЭТС", tn = "123456-МЭТС",
                af = dateTime(today, -6, "09:00:00"),
                at = dateTime(today, 9, "15:00:00"),
                bp = true, caseNo = "А44-2210/2024", rn = "Новгородская область",
                msg = "17 000 001", pub = dateTime(today, -9), cls = "0108001",
                clsn = "Легковой автомобиль",
                steps = ppSteps,
                history = listOf(
                    EfEvent("ann", "Объявление о проведении торгов", at = dateTime(today, -40, "10:12:00"), no = "16 800 004"),
                    EfEvent("res", "Итоги торгов", at = dateTime(today, -16, "18:00:00"), no = "16 950 210", status = "Торги не состоялись"),
                    EfEvent("ann", "Объявление о проведении торгов", at = dateTime(today, -9, "11:30:00"), no = "17 000 001"),
                ),
            ),
            EfLot(
                id = 9002, n = 2, p = 412_000_000, dep = 41_200_000,
                depp = 10.0, st = 20_600_000, stp = 5.0,
                cat = "flat", catName = "Квартиры", kind = "OpenAuction",
                kindName = "Открытый аукцион",
                d = "Квартира, 2 комнаты, 54,3 кв. м, кадастровый № 78:00:0000000:0000, г. Санкт-Петербург, Выборгский р-н",
                url = "https://fedresurs.ru/", pf = "Public",
                pl = "Российский аукционный дом", tn = "РАД-401122",
                af = dateTime(today, -3, "09:00:00"),
                at = dateTime(today, 12, "17:00:00"), dt = dateTime(today, 15, "11:00:00"),
                bp = true, caseNo = "А56-77341/2023",
                rn = "Санкт-Петербург", msg = "17 010 552", pub = dateTime(today, -4),
                history = listOf(
                    EfEvent("ann", "Объявление о проведении торгов", at = dateTime(today, -4, "16:40:00"), no = "17 010 552"),
                ),
            ),
            EfLot(
                id = 9003, n = 1, p = 27_500_000, dep = 5_500_000,
                depp = 20.0,
                cat = "land", catName = "Земля", kind = "PublicOffer",
                kindName = "Публичное предложение", po = true,
                d = "Земельный участок 1 200 кв. м, ИЖС, Псковская область, Псковский р-н, д. Неёлово",
                url = "https://fedresurs.ru/", pl = "Фабрикант",
                af = dateTime(today, -1, "09:00:00"),
                at = dateTime(today, 4, "18:00:00"),
                bp = false, bn = "ООО «Северный ряд»", caseNo = "А52-901/2024",
                rn = "Псковская область", msg = "17 012 044", pub = dateTime(today, -2),
                prt = "Цена снижается на 7% каждые 7 календарных дней до цены отсечения 50% от начальной.",
            ),
            EfLot(
                id = 9004, n = 3, p = 1_860_000_000, dep = 186_000_000,
                depp = 10.0,
                cat = "commercial", catName = "Нежилое", kind = "OpenAuction",
                kindName = "Открытый аукцион",
                d = "Нежилое помещение 312 кв. м, первый этаж, отдельный вход, Ленинградская область, г. Гатчина",
                url = "https://fedresurs.ru/", pl = "ЮТендер",
                at = dateTime(today, 20, "12:00:00"), dt = dateTime(today, 23, "10:00:00"),
                bp = false, bn = "АО «Гатчинский комбинат»", caseNo = "А56-3001/2022",
                rn = "Ленинградская область", msg = "17 015 300", pub = dateTime(today, -1),
            ),
        )
    }
}
