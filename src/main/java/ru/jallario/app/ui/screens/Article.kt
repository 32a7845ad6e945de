package ru.jallario.app.ui.screens

/** Статья: заголовок, время чтения и ссылка. */
data class Article(val title: String, val minutes: String, val url: String)
