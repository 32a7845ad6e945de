package ru.jallario.app.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.navigation3.runtime.NavKey
import ru.jallario.app.R

/**
 * Navigation tabs. Each tab pairs its navigation key with string and drawable
 * resources for its label and icon.
 */
enum class Tab(val key: NavKey, @param:StringRes val label: Int, @param:DrawableRes val icon: Int) {
    /**
     * Declaration order sets each tab's ordinal and its position in entries, so reordering these
     * lines changes both.
     */
    Dash(DashKey, R.string.tab_dash, R.drawable.ic_home),
    Lots(LotsKey, R.string.tab_lots, R.drawable.ic_lots),
    Calendar(CalendarKey, R.string.tab_calendar, R.drawable.ic_calendar),
    Feed(FeedKey, R.string.tab_feed, R.drawable.ic_news),
    More(MoreKey, R.string.tab_more, R.drawable.ic_more),
}
