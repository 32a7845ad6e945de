package ru.jallario.app

/** Единый словарь событий аналитики: одинаковые имена из любого экрана. */
object Events {
    // коммерция / воронка
    const val TRIAL_STARTED = "trial_started"   // старт пробного периода
    const val LEAD_SUBMITTED = "lead_submitted" // отправлена заявка
    /**
     * Reports use the string values, not the constant names. Renaming LOGIN is harmless; changing
     * "login_success" splits the event in two.
     */
    const val LOGIN = "login_success"           // вход в клуб
    const val DEMO = "demo_opened"              // открыт демо-просмотр

    // экраны
    const val SCREEN = "screen_open"

    // поведение
    const val LOT_OPENED = "lot_opened"         // открыт лот
    const val EFRSB_TO_LOT = "efrsb_to_lot"     // из карточки ЕФРСБ открыт лот
    const val CALC_CHANGED = "calc_changed"     // изменён расчёт на экране лота
    const val POST_OPENED = "post_opened"       // открыт пост

    // разрешение на уведомления
    const val NOTIF_PERMISSION = "notif_permission"
}
