package ru.jallario.app.domain

/** Незаполненные поля карточки лота. */
enum class MissingField {
    /**
     * Same order in which missingFields adds entries.
     */
    DEADLINE, START_PRICE, DEPOSIT, CASE_NO, ETP, LOT_NO, EFRSB_URL, ETP_URL
}
