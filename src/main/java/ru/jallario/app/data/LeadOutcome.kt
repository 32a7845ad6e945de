package ru.jallario.app.data

/** Итог попытки отправки заявки. */
sealed interface LeadOutcome {
    /** Заявка принята. */
    data object Sent : LeadOutcome

    /** Создан тестовый доступ — пришли креды. */
    data class TrialStarted(
        val email: String,
        val password: String,
        /** До какого числа действует доступ. */
        val until: String,
    ) : LeadOutcome

    /** Сервер отказал в тестовом доступе. [error] — причина отказа. */
    data class TrialRefused(val error: String?) : LeadOutcome

    /**
     * Сбой отправки. [kind] — вид ошибки; [error] — сырая причина сервера.
     */
    data class Failed(val kind: ErrKind, val error: String?) : LeadOutcome
}
