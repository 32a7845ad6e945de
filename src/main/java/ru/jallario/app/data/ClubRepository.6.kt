package ru.jallario.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import ru.jallario.app.domain.CalcInput
import ru.jallario.app.domain.toSaved

// This file shows one part of the ClubRepository class: the support request, the
// failure handling, the online marker and the saving of a lot's calculation.
// Members used here but declared in other parts of the class:
//   private fun getMember(): Auth.Member?
//   private fun isDemo(): Boolean
//   private suspend fun expireSession()
//   suspend fun refreshLots()
//   suspend fun refreshTickets()
//   private suspend fun writeFailure(r: Res.Err): SaveOutcome
//   private fun promote(status: String): String
//   private suspend fun replaceLot(lot: Lot)
class ClubRepository(private val api: Api) {
    /**
     * SupervisorJob keeps one failed background job from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val _auth = MutableStateFlow<Auth>(Auth.Unknown)
    private val lots   = MutableStateFlow<Remote<List<Lot>>>(Remote.Loading)

    suspend fun sendSupport(topic: String, message: String): Res<OkResponse> {
        if (isDemo()) return Res.Ok(OkResponse(true))
        val body = buildJsonObject {
            put("topic", topic); put("message", message.trim()); put("page", "android-app")
        }
        val r = api.post("/api/v1/support", body, OkResponse.serializer())
        if (r is Res.Ok) refreshTickets()
        // Only UNAUTHORIZED ends the session; other errors are returned unchanged.
        if (r is Res.Err && r.kind == ErrKind.UNAUTHORIZED) expireSession()
        return r
    }

    /** Разбор ошибки для Remote-потока: UNAUTHORIZED на реальной сессии сбрасывает
     *  вход; демо-сессия остаётся. */
    private suspend fun <T> fail(flow: MutableStateFlow<Remote<T>>, err: Res.Err) {
        // A null member is not a real session, so only the error is recorded.
        if (err.kind == ErrKind.UNAUTHORIZED && getMember()?.demo == false) {
            expireSession(); return
        }
        flow.update { prev ->
            prev.copy(loading = false, error = err.kind)
        }
    }

    /** Снимает offline-флаг у текущего участника. */
    private fun markOnline() {
        val m = getMember() ?: return
        if (m.offline) _auth.value = m.copy(offline = false)
    }

    suspend fun saveCalc(lotId: Long, input: CalcInput): SaveOutcome {
        // If the lot list is not loaded or has no lot with this id, the save fails without a
        // request.
        val snap  = lots.value.data?.find { it.id == lotId } ?: return SaveOutcome.FAILED
        if (isDemo()) {
            // В демо-режиме расчёт сохраняется только локально, без запроса к серверу.
            val saved = input.toSaved(calcId = snap.calc?.calcId ?: 0L)
            val updated = snap.copy(status = promote(snap.status), calc = saved)
            replaceLot(updated)
            return SaveOutcome.SAVED
        }
        val body = buildJsonObject {
            put("lot", lotId)
            // 0 means the lot had no earlier calculation.
            put("base_calc_id", snap.calc?.calcId ?: 0L)
            put("calc", buildJsonObject {
                put("price", input.price); put("sale", input.sale)
                put("term", input.term); put("roiTarget", input.roiTarget)
                put("taxBase", input.taxBase); put("taxRate", input.taxRate)
                put("costs", buildJsonObject {
                    // Costs of zero or below are left out of the body.
                    input.costs.filter { it.value > 0.0 }.forEach { (k, v) -> put(k, v) }
                })
            })
        }
        val r = api.post("/api/v1/lot/calc", body, CalcSaveResponse.serializer())
        return when (r) {
            is Res.Err -> writeFailure(r)
            is Res.Ok -> {
                // calcId берётся из ответа сервера.
                val saved = input.toSaved(calcId = r.value.calcId)
                replaceLot(snap.copy(status = promote(snap.status), calc = saved))
                // Only a lot whose status was "STUDY" before the save triggers a list reload. It
                // runs in the background, so the save returns without waiting for it.
                if (snap.status == "STUDY") scope.launch { refreshLots() }
                SaveOutcome.SAVED
            }
        }
    }

}
