package ru.jallario.app.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import ru.jallario.app.data.EfLotBrief
import ru.jallario.app.data.EfLotsPage
import ru.jallario.app.data.EfOverview
import ru.jallario.app.data.EfQuery
import ru.jallario.app.data.ErrKind
import ru.jallario.app.data.Res

/** Лента ЕФРСБ: сводка [overview] и постраничный список лотов ([query]/[items]).
 *  Сначала грузится сводка, список — следом. */
class EfrsbViewModel(
    private val loadOverview: suspend () -> Res<EfOverview>,
    private val loadLots: suspend (EfQuery, offset: Int) -> Res<EfLotsPage>,
) : ViewModel() {

    /**
     * Set only by a successful overview; the list is not requested until then.
     */
    var overview by mutableStateOf<EfOverview?>(null)
        private set
    /**
     * Cleared at the start of each load(), so a retry hides the previous error.
     */
    var overviewError by mutableStateOf<Res.Err?>(null)
        private set

    var query by mutableStateOf(EfQuery())
        private set
    var items by mutableStateOf<List<EfLotBrief>>(emptyList())
        internal set
    var total by mutableIntStateOf(0)
        internal set
    /**
     * Page size: 20 until a response reports a positive value; zero or negative keeps the current
     * one.
     */
    var page by mutableIntStateOf(20)
        internal set
    var listLoading by mutableStateOf(false)
        internal set
    var listError by mutableStateOf<ErrKind?>(null)
        internal set

    var view by mutableIntStateOf(0)

    private var listJob: Job? = null

    init {
        load()
    }

    /** Первый запуск (и повтор после неуспеха) — сводка, затем первая страница. */
    fun load() {
        viewModelScope.launch {
            overviewError = null
            when (val ov = loadOverview()) {
                is Res.Ok -> {
                    overview = ov.value
                    if (ov.value.totals.open == 0) {
                        // Открытых лотов нет: меняются два последних поля запроса.
                        query = query.copy(status = "", sort = "new")
                    }
                    // Offset zero, so the list is replaced rather than appended.
                    reload(delayMs = 0)
                }
                is Res.Err -> overviewError = ov
            }
        }
    }

    /** Новый запрос: список перезагружается, при [debounce] — с паузой. */
    fun update(q: EfQuery, debounce: Boolean = false) {
        query = q
        reload(delayMs = if (debounce) 350 else 0)
    }

    private fun reload(delayMs: Long) {
        // Cancelling the previous job, even one still in its debounce delay, stops a stale
        // response from overwriting items for a newer query.
        listJob?.cancel()
        listJob = viewModelScope.launch {
            if (delayMs > 0) delay(delayMs)
            listLoading = true
            listError = null
            when (val r = loadLots(query, 0)) {
                is Res.Ok -> {
                    items = r.value.items
                    total = r.value.total
                    if (r.value.page > 0) page = r.value.page
                }
                is Res.Err -> listError = r.kind
            }
            listLoading = false
        }
    }

    /** Дозагрузка следующей страницы; уже показанные лоты не дублируются. */
    fun more() {
        // One request at a time: this does nothing while a reload (even one still in its debounce
        // pause) or another page is in flight.
        if (listJob?.isActive == true) return
        // Kept in listJob so a new query cancels this append.
        listJob = viewModelScope.launch {
            listLoading = true
            // Offset is the count already shown, e.g. 40 items request from 40.
            when (val r = loadLots(query, items.size)) {
                is Res.Ok -> {
                    // Ids already listed are dropped, since the list may shift between requests
                    // and repeat lots.
                    val seen = items.mapTo(HashSet()) { it.id }
                    items = items + r.value.items.filterNot { it.id in seen }
                    total = r.value.total
                }
                is Res.Err -> listError = r.kind
            }
            listLoading = false
        }
    }
}
