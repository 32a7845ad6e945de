package ru.jallario.app.ui

import ru.jallario.app.R
import ru.jallario.app.domain.CostItem
import ru.jallario.app.ui.components.Tone

/**
 * Мапперы кодов → ресурс/тон.
 *
 * Тон статуса: DROPPED/LOST нейтральные, WON зелёный, остальное акцентное.
 */
object Labels {
    /** Код статуса → ресурс названия. */
    fun status(code: String): Int = when (code) {
        "APPROVED" -> R.string.status_approved
        "STUDY" -> R.string.status_study
        "CALC" -> R.string.status_calc
        "BID" -> R.string.status_bid
        "WON" -> R.string.status_won
        "LOST" -> R.string.status_lost
        "DROPPED" -> R.string.status_dropped
        else -> R.string.status_study // неизвестный код — нейтральный лейбл, не краш
    }

    /** Тон статуса → ui.components.Tone. */
    fun statusTone(code: String): Tone = when (code) {
        "DROPPED", "LOST" -> Tone.NEUTRAL
        "BID", "CALC", "STUDY", "APPROVED" -> Tone.ACCENT
        "WON" -> Tone.GREEN
        else -> Tone.ACCENT // неизвестный код — акцентный
    }

    /** Код типа торгов → ресурс типа торгов. */
    fun auction(code: String?): Int? = when (code) {
        "REPEAT" -> R.string.auction_repeat
        "PP_CLOSED" -> R.string.auction_pp_closed
        "PP" -> R.string.auction_pp
        "AUCTION" -> R.string.auction_auction
        else -> null // null и неизвестный код — без лейбла
    }

    /** Код типа имущества → ресурс. */
    fun property(code: String?): Int? = when (code) {
        "BUILDING" -> R.string.prop_building
        "HOUSE" -> R.string.prop_house
        "FLAT" -> R.string.prop_flat
        "SHARE" -> R.string.prop_share
        "LAND" -> R.string.prop_land
        "NONRES" -> R.string.prop_nonres
        "EQUIP" -> R.string.prop_equip
        "TMC" -> R.string.prop_tmc
        "CAR" -> R.string.prop_car
        "SPECTECH" -> R.string.prop_spectech
        "ARMS" -> R.string.prop_arms
        "DEBT" -> R.string.prop_debt
        "OTHER" -> R.string.prop_other
        else -> null
    }

    /** Статья расходов ([CostItem]) → ресурс названия. */
    fun cost(item: CostItem): Int = when (item) {
        // No else branch here. As an expression over the CostItem enum, this when must cover every
        // entry, so adding a CostItem fails to compile until it gets a label here. The string
        // mappers above fall back to a default label instead.
        CostItem.ETP_FEE -> R.string.cost_etp
        CostItem.AGENT_FEE -> R.string.cost_agent
        CostItem.DUTY -> R.string.cost_duty
        CostItem.STORAGE -> R.string.cost_storage
        CostItem.TRANSFER -> R.string.cost_transfer
        CostItem.REPAIR -> R.string.cost_repair
        CostItem.RESERVE -> R.string.cost_reserve
        CostItem.UTILITY -> R.string.cost_utility
        CostItem.LEGAL -> R.string.cost_legal
        CostItem.SELLING -> R.string.cost_selling
        // Resource names are shortened rather than copied from the enum names (MONEY_COST becomes
        // cost_money, ETP_FEE becomes cost_etp), so renaming an entry does not rename its string
        // and the two must be matched by hand.
        CostItem.MONEY_COST -> R.string.cost_money
    }

    /** Уровень: role=ADMIN первичнее уровня; неизвестный уровень — лейбл участника (не краш). */
    fun level(code: String?, role: String?): Int =
        if (role == "ADMIN") R.string.level_admin
        else when (code) {
            "FULL" -> R.string.level_full
            "BASIC" -> R.string.level_basic
            "TRIAL" -> R.string.level_trial
            "FEED" -> R.string.level_feed
            else -> R.string.level_member
        }

    /** Статус тикета: NEW/WORK/DONE. Неизвестный код или null — лейбл «новая» (не краш). */
    fun ticketStatus(code: String?): Int = when (code) {
        "WORK" -> R.string.ticket_work
        "DONE" -> R.string.ticket_done
        else -> R.string.ticket_new
    }
}
