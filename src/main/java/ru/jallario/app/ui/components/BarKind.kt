/*
 * Five bar kinds; no behaviour is attached to them here.
 */
package ru.jallario.app.ui.components

enum class BarKind { PAST, NOW, GOAL, CUT, PLAIN }
