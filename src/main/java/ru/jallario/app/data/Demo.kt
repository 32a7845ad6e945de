/*
 * Builds a fixed set of sample objects for the app: a user, four lots, two lessons, feed posts,
 * course items, one support ticket and partner data. Each function builds new objects on every
 * call and keeps no shared state, so the functions can be called in any order. The user, lots and
 * lessons take dates from the day passed in. Feed items and single-post lookups both come from the
 * private posts() list, so their ids always agree. The course item ids 51, 52 and 61 are the same
 * ids that material() resolves.
 */
package ru.jallario.app.data

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.Times

/**
 * Фиксированные демо-данные. Даты считаются от переданного дня (по умолчанию — сегодня по Москве).
 */
object Demo {

    /**
     * accessUntil is the day 26 days after today, written by LocalDate.toString as an ISO
     * year-month-day string. Its access level, BASIC, is the same value that course() reports as
     * its level.
     */
    fun user(today: LocalDate = Times.todayMsk()) = UserInfo(
        name = null,
        role = "STUDENT",
        accessLevel = "BASIC",
        subject = "FL",
        accessUntil = today.plusDays(26).toString(),
        mode = "edit",
        efrsb = true,
    )

    /**
     * Every lot's deposit is 20% of its startPrice; for example, 1,269,000 × 0.2 = 253,800. The lot
     * ids are 1 to 4 and must stay distinct.
     */
    fun lots(today: LocalDate = Times.todayMsk()): List<Lot> {
        // The start date is four days back and each period is five days long, so the schedule has
        // already begun. cutoff is half of start: 1,269,000 / 2 = 634,500.
        val pp = PpSettings(
            start = 1_269_000.0, step = 10.0, days = 5,
            from = today.minusDays(4).toString(),
            cutoff = 634_500.0, count = 6,
        )
        // This purchase price is 90% of lot 1's start price: 1,269,000 × 0.9 = 1,142,100. costs is
        // a JSON object keyed by cost type, and each lot has one entry. Lot 4's deadline is built
        // by appending "T15:00" to the date, so unlike the lesson times it has no seconds and no
        // offset.
        val calc = CalcSaved(
            price = 1_142_100.0, sale = 1_649_000.0, term = 2.0,
            roiTarget = 30.0, taxBase = CalcInput.TAX_PROFIT, taxRate = 13.0,
            costs = buildJsonObject { put("TRANSFER", JsonPrimitive(15000)) },
        )
        // Lot 2's schedule started 14 days back, so with five-day periods it is further along than
        // lot 1's. Its cutoff is again half the start: 277,000 / 2 = 138,500.
        return listOf(
            Lot(1, "Nissan X-Trail, 2011", "CAR", "PP", "CALC",
                region = "Санкт-Петербург",
                etp = "МЭТС",
                startPrice = 1_269_000.0, deposit = 253_800.0,
                pp = pp, calc = calc),
            Lot(2, "Citroën C3, 2005", "CAR", "PP", "APPROVED",
                region = "Псков",
                etp = "МЭТС",
                startPrice = 277_000.0, deposit = 55_400.0,
                pp = PpSettings(
                    start = 277_000.0, step = 10.0, days = 5,
                    from = today.minusDays(14).toString(),
                    cutoff = 138_500.0, count = 6,
                ),
                calc = CalcSaved(
                    price = 193_900.0, sale = 240_000.0, term = 1.0,
                    roiTarget = 15.0, taxBase = CalcInput.TAX_PROFIT, taxRate = 13.0,
                    costs = buildJsonObject { put("TRANSFER", JsonPrimitive(6500)) })),
            Lot(3, "Renault Logan, 2007", "CAR", "AUCTION", "WON",
                region = "Тверская область",
                etp = "МЭТС",
                startPrice = 185_000.0, deposit = 37_000.0,
                calc = CalcSaved(
                    price = 250_666.0, sale = 341_116.0, term = 1.0,
                    roiTarget = 20.0, taxBase = CalcInput.TAX_PROFIT, taxRate = 13.0,
                    costs = buildJsonObject { put("RESERVE", JsonPrimitive(5450)) })),
            Lot(4, "Квартира 38 м², Псков", "FLAT", "AUCTION", "APPROVED",
                region = "Псковская область", caseNo = "А52-1184/2025",
                etp = "Фабрикант", lotNo = "1",
                efrsb = "https://fedresurs.ru/",
                startPrice = 2_150_000.0, deposit = 430_000.0,
                deadline = today.plusDays(3).toString() + "T15:00",
                viewDate = today.plusDays(1).toString(),
                calc = CalcSaved(
                    price = 2_250_000.0, sale = 3_100_000.0, term = 4.0,
                    roiTarget = 20.0, taxBase = CalcInput.TAX_PROFIT, taxRate = 13.0,
                    costs = buildJsonObject { put("REPAIR", JsonPrimitive(150_000)) })),
        )
    }

    fun lessons(today: LocalDate = Times.todayMsk()): List<Lesson> {
        // TemporalAdjusters.next always moves strictly forward. If today is a Tuesday, tue is the
        // Tuesday one week later, not today.
        val tue = today.with(TemporalAdjusters.next(DayOfWeek.TUESDAY))
        // The same rule applies here: on a Saturday, sat is seven days ahead. Because of this, the
        // two lessons can fall in either order, depending on the current weekday.
        val sat = today.with(TemporalAdjusters.next(DayOfWeek.SATURDAY))
        // Each startsAt is made by joining the date, a fixed local time and a fixed +03:00 offset,
        // so the instant is always tied to Moscow time.
        return listOf(
            Lesson(1, "GROUP", "Живой разбор лотов",
                startsAt = tue.toString() + "T19:00:00+03:00",
                durationMin = 90, place = "онлайн"),
            Lesson(2, "GROUP",
                "Модуль 7. Виды торгов. Стратегия участия",
                startsAt = sat.toString() + "T11:00:00+03:00",
                durationMin = 120, place = "онлайн"),
        )
    }

    /**
     * Each post becomes a FeedItem without its html body. The locked flag is true for every id
     * except 1, so with three posts, two are locked.
     */
    fun feed(): FeedList {
        return FeedList(
            items = posts().map {
                // Only post 1 is left unlocked.
                FeedItem(it.id, it.title, it.lead, it.category,
                         it.publishedAt, locked = it.id != 1L)
            },
        )
    }

    /**
     * Searches the rebuilt posts list for the first entry with a matching id. An id that is not
     * present, such as 0 or 4, gives null.
     */
    fun post(id: Long): FeedPost? = posts().firstOrNull { it.id == id }

    /**
     * Ids run from 1 to 3. feed() and post() both depend on them: feed() unlocks id 1, and post()
     * matches by id.
     */
    private fun posts() = listOf(
        FeedPost(1, "Одиннадцать заявок на один лот: что это значит для вашей цены",
            lead = "При такой конкуренции публичное предложение превращается в закрытый аукцион.",
            category = "Разбор", minutes = 2,
            html = "<p>Цена периода — не цена сделки. Когда на лот приходит десять и больше заявок, побеждает не тот, кто зашёл раньше, а тот, кто предложил больше.</p>" +
                   "<p>Поэтому решение принимается до торгов: предельная цена посчитана и записана в тетради. Выше неё не заходим, даже если лот нравится.</p>" +
                   "<p><i>Демо-запись. В приложении здесь лента наставника из кабинета.</i></p>"),
        FeedPost(2, "Живой разбор лотов во вторник в 19:00",
            lead = "Присылайте лоты, которые смотрите, — разберу в эфире.",
            category = "Анонс", minutes = 1,
            html = "<p>Каждый вторник в 19:00 по Москве разбираю реальные лоты с торгов: где выгода, где риск.</p>",
        ),
        FeedPost(3, "Как проверить лот на торгах за 30 минут",
            lead = "Семь шагов, шесть открытых источников, красные и жёлтые флаги — до внесения задатка.",
            category = "Статья", minutes = 7,
            html = "<p>Семь шагов, шесть открытых источников, красные и жёлтые флаги — до внесения задатка.</p>" +
                   "<p>Полный текст — в разделе «Статьи» на сайте.</p>"),
    )

    /**
     * The module titles are plain strings. Items carry a duration or a page count depending on
     * their kind, and the TEXT item has neither.
     */
    fun course() = CourseList(listOf(
        CourseModule("Модуль 5. Юридическая проверка лота за 30 минут", listOf(
            CourseItem(51, "Запись занятия", kind = "VIDEO", duration = 95),
            CourseItem(52, "Чек-лист «Проверка лота за 30 минут»", kind = "PDF", pages = 4),
        )),
        CourseModule("Модуль 6. Оценка ликвидности и финансовая модель", listOf(
            CourseItem(61, "Ц1, Ц2, Ц3 и рентабельность", kind = "TEXT"),
        )),
    ), level = "BASIC")

    /**
     * Resolves only the three ids listed in course(). Any other id, including those of feed posts,
     * falls through to null.
     */
    fun material(id: Long): CourseMaterial? = when (id) {
        // The video entry carries only a title and kind, with no html or page count.
        51L -> CourseMaterial(51, title = "Запись занятия", kind = "VIDEO")
        // This PDF entry sets pages to 0.
        52L -> CourseMaterial(52, title = "Чек-лист «Проверка лота за 30 минут»",
            kind = "PDF", pages = 0)
        // Only the TEXT material carries an html body, and that body is built by joining two
        // paragraph strings.
        61L -> CourseMaterial(61, title = "Ц1, Ц2, Ц3 и рентабельность", kind = "TEXT",
            html = "<p>Полная экономика лота до захода: цена покупки, цена продажи и все расходы между ними.</p>" +
                   "<p><i>Демо-материал. В приложении здесь тексты курса из кабинета.</i></p>")
        else -> null
    }

    /**
     * A single ticket with status DONE. It holds two messages in conversation order: the student's
     * question first, then the ADMIN reply.
     */
    fun tickets() = listOf(Ticket(1, "question", "DONE", null, listOf(
        TicketMessage("STUDENT", "Как считать задаток на публичном предложении — от начальной цены или от цены периода?"),
        TicketMessage("ADMIN", "Смотрите положение о продаже и сообщение о торгах: там прямо указано, от какой цены считается задаток."),
    )))

    /**
     * Unlike the other functions, this one ignores today. Its client dates are fixed strings,
     * listed with the later date first. The stats and terms are positional arguments, so their
     * meaning depends on the order of the PartnerTerms and PartnerStats constructor parameters.
     */
    fun partner() = PartnerResponse(
        partner = PartnerInfo(code = "DEMO", status = "ACTIVE",
            link = "https://school.example/obuchenie/?p=DEMO"),
        terms = PartnerTerms(5_000_00, 40_000_00, 5_000_00, 90, 6, 30),
        stats = PartnerStats(12, 34, 3, 1, 5_000_00, 0, 0),
        clients = listOf(
            PartnerClient("Клиент № 3", "flow", "2026-10-02", listOf("flow")),
            PartnerClient("Клиент № 2", "undecided", "2026-09-28"),
            PartnerClient("Клиент № 1", "mentor", "2026-09-20"),
        ),
    )
}
