package ru.jallario.app.ui

import kotlinx.coroutines.flow.FlowCollector

/** Collector для map гостевой навигации: передаёт Boolean-значение в downstream. */
class GuestMapCollector(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    /**
     * Passes each value on unchanged, with no filtering and no duplicate suppression.
     */
    override suspend fun emit(value: Boolean) = downstream.emit(value)
}
