package ru.jallario.app.data

/**
 * Sealed, so a when over Auth covers all three states without else.
 */
sealed interface Auth {
    data object Checking : Auth // идёт проверка сессии

    data object Guest : Auth // нет сессии

    /**
     * [demo] — вход в демо-режиме.
     * [offline] — вход без сети.
     */
    data class Member(val user: UserInfo, val demo: Boolean, val offline: Boolean = false) : Auth
}
