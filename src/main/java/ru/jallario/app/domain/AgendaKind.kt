/*
 * Kinds of agenda events; their declaration order breaks ties between events at the same time.
 */
package ru.jallario.app.domain

enum class AgendaKind { PERIOD, DEADLINE, VIEW, LESSON }
