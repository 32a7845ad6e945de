package ru.jallario.app.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class ClubRepository(ctx: Context, private val baseUrl: String) {

    private val api = Api(baseUrl)
    private val prefs = Prefs(ctx.applicationContext)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _auth = MutableStateFlow<Auth>(Auth.Loading)

    /**
     * Sends the lead form. For a trial form, also starts the trial with the key from the
     * returned link and caches the current user.
     */
    suspend fun sendLead(form: LeadForm): LeadOutcome {
        val body = leadBody(form, "0.6.0-debug")
        val r = api.post("/api/v1/lead", body, LeadResponse.serializer())
        if (r is Res.Err) return LeadOutcome.Failed(r.kind, r.error)
        val next = (r as Res.Ok).value.next.orEmpty()
        if (!form.isTrial()) return LeadOutcome.Sent
        // Trial key is passed as the "k" query parameter of the next link
        val k = Regex("[?&]k=([a-f0-9]{32})").find(next)?.groupValues?.get(1)
            ?: return LeadOutcome.TrialRefused(null)
        val t = api.post("/api/v1/trial/start", buildJsonObject {
            put("k", k); put("email", form.email.trim().lowercase())
            put("consent", JsonPrimitive(true))
        }, TrialResponse.serializer())
        // The lead was already accepted, so a trial-start error is reported as a refusal, not
        // Failed.
        if (t is Res.Err) return LeadOutcome.TrialRefused(t.error)
        // A failed profile fetch does not undo the started trial; a TRIAL-tariff user is cached
        // instead.
        val me = (api.get("/api/v1/me", UserInfo.serializer()) as? Res.Ok)?.value
            ?: UserInfo(tariff = "TRIAL")
        // Cached before returning so enterAfterTrial can read this user.
        prefs.setDemo(false); prefs.setCachedUser(me)
        val ok = (t as Res.Ok).value
        // Missing fields become empty strings.
        return LeadOutcome.TrialStarted(ok.email.orEmpty(), ok.password.orEmpty(), ok.until.orEmpty())
    }

    /**
     * Member state is set before refreshAll runs, falling back to a TRIAL user when nothing is
     * cached.
     */
    fun enterAfterTrial() { scope.launch { _auth.value = Auth.Member(prefs.cachedUser() ?: UserInfo(tariff = "TRIAL"), false); refreshAll() } }
}
