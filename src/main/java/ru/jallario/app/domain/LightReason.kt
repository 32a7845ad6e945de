package ru.jallario.app.domain

/** Причины светофора — явные, а не код в виджетах. */
enum class LightReason(val light: Light) {
    /**
     * Several reasons share one color, so callers can tell them apart only by reason.
     */
    BOUGHT(Light.GREEN),       // победных: я выиграл
    LOST(Light.GRAY),           // победных: победил другой
    DROPPED(Light.GRAY),        // победных: снял посредник
    MISSED(Light.RED),          // текущих: дедлайн/конец свод. бюджета вышли, заявка не подана
    OVER_LIMIT(Light.RED),      // текущих: бюджет исчерпан целиком снятием посредника
    /**
     * The same missing calculation goes from yellow NO_CALC to red when three days or fewer
     * remain.
     */
    DUE_NO_CALC(Light.RED),     // текущих+прогр: до дедлайна/старта ≤3 дней, расчёт не готов
    NO_CALC(Light.YELLOW),      // текущих+прогр: расчёт не настроен (но до дедлайна далеко)
    NO_SALE(Light.YELLOW),      // текущих+прогр: не задан остаток на снятие
    NO_DEADLINE(Light.YELLOW),  // текущих+прогр: не задан дедлайн сбора — блокирует расчёт даты
    DUE_SOON(Light.YELLOW),     // текущих: до дедлайна ≤ 3 дней
    BID(Light.GREEN),           // текущих: лидер / подаём заявку
    READY(Light.GREEN),         // прогнозов: расчёт даты решён и не вразрез конкурентам
}
