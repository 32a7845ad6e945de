package ru.jallario.app.ui

import kotlinx.coroutines.flow.FlowCollector

class MemberNavigationMapCollector<T>(private val collector: FlowCollector<@ParameterName(name = "value") Any>) : FlowCollector<@ParameterName(name = "value") T> {
    // Passes each upstream value on downstream as a Boolean.
    override suspend fun emit(value: T) {
        // A non-Boolean value throws ClassCastException here and ends the collection.
        return collector.emit(value as Boolean)
    }
}
