package ru.jallario.app.data

/** Исход сохранения настройки. */
enum class SaveOutcome { SAVED, CONFLICT, NOT_DEPLOYED, READ_ONLY, TRIAL_LIMIT, NETWORK, FAILED }
