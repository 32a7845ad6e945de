package ru.jallario.app.domain

/**
 * Статьи затрат. [basic] — основные, видны всегда; остальные доступны только в полном режиме.
 */
enum class CostItem(val code: String, val basic: Boolean) {
    /**
     * Declaration order is the display order: available() filters entries without re-sorting.
     */
    ETP_FEE("ETP_FEE", true),
    AGENT_FEE("AGENT_FEE", true),
    DUTY("DUTY", true),
    TRANSFER("TRANSFER", true),
    STORAGE("STORAGE", true),
    REPAIR("REPAIR", true),
    RESERVE("RESERVE", true),
    UTILITY("UTILITY", false),
    LEGAL("LEGAL", false),
    SELLING("SELLING", false),
    MONEY_COST("MONEY_COST", false),
    ;

    /**
     * Basic items come first, so the short mode is a prefix of the full list.
     */
    companion object {
        /** Статьи в порядке отображения для выбранного режима полноты. */
        fun available(full: Boolean): List<CostItem> = entries.filter { it.basic || full }
    }
}
