/*
 * Six checklist items; Readiness lists the ones a lot still lacks.
 */
package ru.jallario.app.domain

enum class ReadyItem {
    CARD,
    CALC,
    PASS,
    LINKS,
    DEPOSIT,
    BID,
}
