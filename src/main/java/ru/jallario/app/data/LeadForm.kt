package ru.jallario.app.data

/** Поля формы заявки; [elapsedSec] — секунд с открытия формы. */
data class LeadForm(
    val need: String,
    val name: String,
    val contact: String,
    val email: String,
    val message: String,
    val elapsedSec: Long,
) {
    /** Заявка на пробный доступ. */
    val isTrial: Boolean get() = need == "trial"
}
