/*
 * Enumerates five error categories: network, authorization-related, client and server.
 */
package ru.jallario.app.data

enum class ErrKind { NETWORK, UNAUTHORIZED, FORBIDDEN, CLIENT, SERVER }
