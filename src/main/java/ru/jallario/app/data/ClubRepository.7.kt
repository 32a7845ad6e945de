package ru.jallario.app.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ClubRepository(
    private val api: Api
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val lots = MutableStateFlow<Remote<List<Lot>>>(Remote.Loading)

    /** Смена статуса лота: в демо-режиме только локально, иначе через сервер с последующим обновлением списка. */
    suspend fun setStatus(lotId: Long, status: String): SaveOutcome {
        val before = lots.value.data ?: return SaveOutcome.FAILED
        val lot = before.firstOrNull { it.id == lotId } ?: return SaveOutcome.FAILED
        // An unchanged status returns SAVED without a request.
        if (lot.status == status) return SaveOutcome.SAVED
        if (isDemo()) {
            replaceLot(lot.copy(status = status))
            return SaveOutcome.SAVED
        }
        val r = api.post(
            "/api/v1/lot/status",
            buildJsonObject { put("lot", lotId); put("status", status); put("from", lot.status) },
            OkResponse.serializer()
        )
        if (r is Res.Err) return writeFailure(r)
        replaceLot(lot.copy(status = status))
        // The refresh is not awaited. SupervisorJob keeps a failed refresh from cancelling later
        // ones.
        scope.launch { refreshLots() }
        return SaveOutcome.SAVED
    }

    /** Создание или редактирование лота. */
    suspend fun saveLot(lot: Lot): SaveOutcome {
        // This is null when the list is not loaded, so the lot is then treated as new.
        val prev = lots.value.data?.firstOrNull { it.id == lot.id }
        val editing = prev != null
        if (isDemo()) {
            // Status and calc always come from the stored lot, never from the argument; a new lot
            // starts as "STUDY".
            upsertLot(
                lot.copy(status = prev?.status ?: "STUDY", calc = prev?.calc),
                isNew = prev == null
            )
            return SaveOutcome.SAVED
        }
        val body = buildJsonObject {
            // base_updated_at is sent only when an edit has a known updatedAt.
            if (prev != null) prev.updatedAt?.let { put("base_updated_at", it) }
            put("lot", buildJsonObject {
                put("id", lot.id); put("title", lot.title); put("type", lot.type ?: "OTHER")
                put("auctionType", lot.auctionType ?: "PP"); put("region", lot.region ?: "")
                put("caseNo", lot.caseNo); put("debtor", lot.debtor ?: "")
                put("organizer", lot.organizer ?: "")
                put("etp", lot.etp ?: ""); put("lotNo", lot.lotNo)
                put("auctionNo", lot.auctionNo); put("efrsb", lot.efrsb ?: "")
                put("etpUrl", lot.etpUrl ?: ""); put("startPrice", lot.startPrice)
                put("deposit", lot.deposit); put("deadline", lot.deadline ?: "")
                put("viewDate", lot.viewDate ?: ""); put("notes", lot.notes ?: "")
                // A zero or negative efrsbLot and a blank srcText are left out of the body.
                if (lot.efrsbLot > 0) put("efrsbLot", lot.efrsbLot)
                if (lot.srcText.isNotBlank()) put("srcText", lot.srcText)
                lot.pp?.let {
                    put("pp", buildJsonObject {
                        put("start", it.start); put("step", it.step); put("days", it.days)
                        put("from", it.from ?: ""); put("cutoff", it.cutoff); put("count", it.count)
                    })
                }
            })
        }
        // The server's "trial_lots" error becomes TRIAL_LIMIT; other errors go to writeFailure. On
        // success the stored copy takes updatedAt from the response and keeps the earlier pp when
        // the edit has none.
        when (val r = api.post("/api/v1/lot/save", body, LotSaveResponse.serializer())) {
            is Res.Err -> if (r.error == "trial_lots") return SaveOutcome.TRIAL_LIMIT
                else return writeFailure(r)
            is Res.Ok -> upsertLot(
                lot.copy(status = prev?.status ?: "STUDY", updatedAt = r.value.updatedAt,
                    pp = lot.pp ?: prev?.pp, calc = prev?.calc),
                isNew = !editing
            )
        }
        return SaveOutcome.SAVED
    }
}
