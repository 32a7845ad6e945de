/*
 * Holds fixed showcase data: contact and site link constants, plus prebuilt lists of example deals
 * and articles. Each Deal takes an index followed by preformatted strings for prices, costs,
 * profit and percentage. Nothing is computed here, so the figures must be edited by hand to stay
 * consistent. Article links are built by interpolating SITE, so changing SITE moves them too. The
 * legal, training and cabinet constants spell out the host literally and would not follow.
 */
package ru.jallario.app.ui.screens

/**
 * Экран-витрина: контакты, ссылки на документы, примеры сделок и статьи.
 */
object ShowcaseContent {
    /**
     * This is the base for every article link in articles below.
     */
    const val SITE = "https://shop.example"
    const val TRAINING = "https://shop.example/obuchenie/"
    // Юридические документы на сайте.
    const val OFFER = "https://shop.example/offer.html"
    const val PRIVACY = "https://shop.example/privacy.html"
    const val CONSENT = "https://shop.example/soglasie/"
    /**
     * PHONE holds the dialable form and PHONE_LABEL the displayed one, so the two have to be
     * changed together.
     */
    const val PHONE = "+70000000000"
    const val PHONE_LABEL = "8 (000) 000-00-00"
    const val TELEGRAM = "https://t.me/example_channel"
    const val VK = "https://vk.ru/example_user"
    const val WEB_CABINET = "https://shop.example/app.html"

    /** Сделки витрины. */
    val deals: List<Deal> = listOf(
        Deal(
            1, "Renault Logan, 2007",
            "Тверь — Москва · 133424-МЭТС, лот 1, 5 участников",
            "185 000 ₽", "250 666 ₽",
            "Расходы: мойка, бензин, объявление",
            "5 450 ₽", "341 116 ₽", "85 000 ₽", "33,2%",
            "Купил на 35,5% дороже начальной цены — и это лучший результат из трёх сделок. В описании лота было «требует ремонта, аккумулятор не работает»: неисправность заложил в расчёт заранее. Продал за один день."
        ),
        Deal(
            2, "Nissan X-Trail, 2011",
            "Санкт-Петербург — Башкирия · 131235-МЭТС, лот 1, 11 участников",
            "1 269 000 ₽", "1 251 666 ₽",
            "Расходы: перевозка",
            "15 000 ₽", "1 649 000 ₽", "382 334 ₽", "30,2%",
            "Одиннадцать заявок: цена периода была 1 015 200 ₽, но при такой конкуренции публичное предложение превращается в закрытый аукцион. Купил почти по начальной цене — и всё равно заработал, потому что предельная цена была посчитана до торгов."
        ),
        Deal(
            3, "Citroën C3, 2005",
            "Псков — Санкт-Петербург · 131922-МЭТС, лот 1, 1 участник",
            "277 000 ₽", "183 666 ₽",
            "Расходы: бензин и мойка",
            "6 500 ₽", "240 000 ₽", "49 834 ₽", "26,2%",
            "Заявка на лот была одна. Цену определила не конкуренция, а заранее посчитанная предельная цена — платить больше было незачем."
        )
    )

    /**
     * Each Article takes a title, a reading-time label and a link made by appending a path to
     * SITE. All three are plain strings.
     */
    val articles: List<Article> = listOf(
        Article(
            "Как купить автомобиль с торгов по банкротству",
            "8 минут",
            "$SITE/stati/kak-kupit-avtomobil-s-torgov/"
        ),
        Article(
            "Публичное предложение: как работает и как не переплатить",
            "6 минут",
            "$SITE/stati/publichnoe-predlozhenie/"
        ),
        Article(
            "Как проверить лот на торгах за 30 минут",
            "7 минут",
            "$SITE/stati/kak-proverit-lot/"
        )
    )
}
