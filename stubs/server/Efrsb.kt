package ru.jallario.stubs.server

import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Stands in for the club's copy of the bankruptcy register (/api/v1/efrsb/…): search with filters,
 * sorting and paging, the lot card, the overview and the analog statistics, all computed from the
 * register lots of the seed ("efrsb" in seed.json; money in kopecks, times "yyyy-MM-dd HH:mm:ss" in
 * Moscow time). Seed-only keys of a lot: rg (region code), res (sold/failed/refused, null while
 * trading), res_at, price (final price) and single (one participant).
 */
class Efrsb(seed: JsonObject) {
    private val catNames = seed.obj("cat_names").mapValues { (it.value as JsonPrimitive).content }
    private val kindNames = seed.obj("kind_names").mapValues { (it.value as JsonPrimitive).content }
    private val regions = seed.obj("regions").mapValues { (it.value as JsonPrimitive).content }
    private val resultNames = seed.obj("result_names").mapValues { (it.value as JsonPrimitive).content }
    private val lots = seed.arr("lots").map { RegLot(it.jsonObject) }

    private inner class RegLot(val json: JsonObject) {
        val id = json.long("id")
        val cat = json.str("cat")
        val kind = json.str("kind")
        val rg = json.str("rg")
        val po = json.bool("po")
        val p = json["p"]?.takeIf { it !is JsonNull }?.long()
        val at = time(json.strOrNull("at"))
        val pub = time(json.strOrNull("pub"))
        val res = json.strOrNull("res")
        val resAt = time(json.strOrNull("res_at"))
        val price = json["price"]?.takeIf { it !is JsonNull }?.long()
        val single = json.bool("single")
        val attrs = detect(json.str("d"))
        fun open(now: LocalDateTime) = res == null && at != null && at.isAfter(now)
        val days: Long? get() = if (pub != null && resAt != null) ChronoUnit.DAYS.between(pub, resAt) else null
        val text = listOf("d", "pl", "tn", "case", "bn", "rn", "msg").joinToString(" ") { json.str(it) }.lowercase()
    }

    private class Attrs(val brand: String?, val model: String?, val year: Int, val area: Double, val rooms: Int)

    /** The overview: totals, counts by region, category, kind, result and platform, price ratios. */
    fun overview(): JsonObject {
        val now = LocalDateTime.now(MSK)
        val sold = lots.filter { it.res == "sold" && it.price != null && (it.p ?: 0) > 0 }
        fun ratio(l: RegLot) = l.price!!.toDouble() / l.p!!
        return buildJsonObject {
            put("demo", false)
            put("totals", buildJsonObject {
                put("lots", lots.size)
                put("auctions", lots.map { it.json.str("tn") }.distinct().size)
                put("open", lots.count { it.open(now) })
                put("po", lots.count { it.po })
                put("steps", lots.count { it.json.arr("steps").isNotEmpty() })
                put("with_result", lots.count { it.res != null })
                put("sold", lots.count { it.res == "sold" })
            })
            put("last_pub", lots.mapNotNull { it.json.strOrNull("pub") }.maxOrNull())
            put("regions", counts(lots.map { it.rg }) { regions[it] ?: it })
            put("cats", counts(lots.map { it.cat }) { catNames[it] ?: it })
            put("kinds", counts(lots.map { it.kind }) { kindNames[it] ?: it })
            put("results", counts(lots.mapNotNull { it.res }) { resultNames[it] ?: it })
            put("trade_results", counts(lots.filter { it.res != null }.groupBy { it.json.str("tn") }.values.map { trade ->
                if (trade.any { it.res == "sold" }) "sold" else trade.first().res!!
            }) { resultNames[it] ?: it })
            put("places", counts(lots.map { it.json.str("pl") }) { it })
            put("deposit", counts(lots.mapNotNull { l ->
                val d = l.json.double("depp")
                when { d <= 0.0 -> null; d <= 10.0 -> "le10"; d <= 20.0 -> "10_20"; else -> "gt20" }
            }) { DEPOSIT_BINS.getValue(it) })
            put("sold_n", sold.size)
            put("sold_bins", buildJsonArray {
                for ((k, name, range) in SOLD_BINS) add(count(k, name, sold.count { ratio(it) >= range.start && ratio(it) < range.endExclusive }))
            })
            put("ratio", JsonArray(sold.groupBy { it.cat }.map { (cat, ls) ->
                buildJsonObject { put("name", catNames[cat] ?: cat); put("r", round2(quantile(ls.map(::ratio).sorted(), 0.5)!!)); put("n", ls.size) }
            }))
            put("cat_stats", JsonArray(lots.groupBy { it.cat }.map { (cat, ls) ->
                val s = ls.filter { it.res == "sold" }
                val priced = s.mapNotNull { it.price }
                val days = ls.filter { it.res != null }.mapNotNull { it.days }
                buildJsonObject {
                    put("name", catNames[cat] ?: cat); put("n", ls.size); put("closed", ls.count { it.res != null })
                    put("sold", s.size); put("single", s.count { it.single })
                    put("avg_price", if (priced.isEmpty()) null else priced.average().roundToLong())
                    put("priced", priced.size)
                    put("days", quantile(days.map { it.toDouble() }.sorted(), 0.5)?.roundToLong()); put("days_n", days.size)
                }
            }))
            put("cat_names", JsonObject(catNames.mapValues { JsonPrimitive(it.value) }))
            put("kind_names", JsonObject(kindNames.mapValues { JsonPrimitive(it.value) }))
        }
    }

    /**
     * One page of the search as EfQuery.toQuery writes it: q (every word in the text, platform,
     * trade number, case, debtor, region), cat, kind ("po", "auc" or a kind code), region (code
     * or name), status ("open", "result", a result code; empty = all), sort ("deadline", "new",
     * "cheap", "dear"), offset and limit (20 by default).
     */
    fun page(params: Map<String, String>): JsonObject {
        val now = LocalDateTime.now(MSK)
        val words = params["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val cat = params["cat"].orEmpty()
        val kind = params["kind"].orEmpty()
        val rg = params["region"].orEmpty().let { if (it.isEmpty()) null else regionCode(it) ?: "?" }
        val status = params["status"].orEmpty()
        var found = lots.filter { l ->
            words.all { it in l.text } &&
                (cat.isEmpty() || l.cat == cat) &&
                (when (kind) { "" -> true; "po" -> l.po; "auc" -> !l.po; else -> l.kind == kind }) &&
                (rg == null || l.rg == rg) &&
                (when (status) { "", "all" -> true; "open" -> l.open(now); "result" -> l.res != null; else -> l.res == status })
        }
        found = when (params["sort"]) {
            "deadline" -> found.sortedWith(compareBy(nullsLast()) { it.at })
            "new" -> found.sortedWith(compareByDescending(nullsFirst()) { it.pub })
            "cheap" -> found.sortedWith(compareBy(nullsLast()) { it.p })
            "dear" -> found.sortedWith(compareByDescending<RegLot, Long?>(nullsFirst()) { it.p })
            else -> found
        }
        val offset = params["offset"]?.toIntOrNull()?.coerceAtLeast(0) ?: 0
        val limit = params["limit"]?.toIntOrNull()?.coerceIn(1, 100) ?: PAGE
        return buildJsonObject {
            put("items", JsonArray(found.drop(offset).take(limit).map { brief(it) }))
            put("total", found.size)
            put("page", limit)
        }
    }

    private fun brief(l: RegLot) = buildJsonObject {
        put("id", l.id); put("cat", l.cat); put("kind", l.kind); put("po", l.po)
        put("steps", l.json.arr("steps").size); put("res", l.res)
        for (k in listOf("d", "p", "dep", "depp", "pl", "at", "dt", "bp", "bn", "rn")) put(k, l.json[k] ?: JsonNull)
    }

    /** The full card of a register lot, or null; [base] makes its link absolute. */
    fun lot(id: Long, base: String): JsonObject? {
        val l = lots.firstOrNull { it.id == id } ?: return null
        return JsonObject(l.json.filterKeys { it !in SEED_ONLY } + mapOf(
            "cat_name" to JsonPrimitive(catNames[l.cat]), "kind_name" to JsonPrimitive(kindNames[l.kind]),
            "url" to JsonPrimitive("$base/register/lot?id=$id"), "demo" to JsonPrimitive(false),
        ))
    }

    /**
     * Analog statistics for a lot of the app (title, type, region, text, scope, years, exclude):
     * the category, make and model, year, area and rooms are read from the text; the narrowest
     * match tier with three finished trades (else the narrowest with any) gives the set whose
     * prices, ratios, terms, yearly dynamics, examples and open lots are returned.
     */
    fun analogs(body: JsonObject): JsonObject {
        val now = LocalDateTime.now(MSK)
        val text = body.str("title") + " " + body.str("text")
        val cat = TYPE_CAT[body.str("type")] ?: guessCat(text)
        val a = detect(text)
        val rg = regionCode(body.str("region"))
        val years = body.long("years").toInt()
        val byRegion = body.str("scope") == "region" && rg != null
        val exclude = body.long("exclude")
        val detected = buildJsonObject {
            put("cat_name", cat?.let { catNames[it] }); put("brand", a.brand); put("model", a.model)
            put("year", a.year); put("area", a.area); put("rooms", a.rooms); put("region_name", rg?.let { regions[it] })
        }
        val pool = lots.filter { l ->
            l.cat == cat && l.id != exclude && (!byRegion || l.rg == rg) &&
                (years <= 0 || (l.resAt ?: l.pub)?.isAfter(now.minusYears(years.toLong())) == true)
        }
        val tiers = cat?.let { tiers(it, a) }.orEmpty()
        val chosen = tiers.withIndex().firstOrNull { (_, t) -> pool.count { t.second(it) && it.res != null } >= 3 }
            ?: tiers.withIndex().firstOrNull { (_, t) -> pool.any(t.second) }
            ?: tiers.withIndex().lastOrNull()
        val set = chosen?.let { c -> pool.filter(c.value.second) }.orEmpty()
        val closed = set.filter { it.res != null }
        val sold = closed.filter { it.res == "sold" }
        return buildJsonObject {
            put("demo", false)
            put("detected", detected)
            put("criteria", chosen?.value?.first)
            put("tier", chosen?.let { it.index + 1 } ?: 0)
            put("scope", if (byRegion) "region" else "all")
            put("years", years)
            put("deals", closed.size)
            put("sold", sold.size)
            put("failed", closed.count { it.res == "failed" })
            put("refused", closed.count { it.res == "refused" })
            put("ads", set.size)
            put("liquidity", if (closed.isEmpty()) null else round2(sold.size.toDouble() / closed.size))
            put("closed", set.count { it.at != null && !it.at.isAfter(now) })
            put("price", dist(sold.mapNotNull { it.price?.toDouble() }))
            put("ratio", dist(sold.filter { (it.p ?: 0) > 0 }.map { round2(it.price!!.toDouble() / it.p!!) }))
            put("days", dist(sold.mapNotNull { it.days?.toDouble() }))
            put("single", sold.count { it.single })
            put("start", dist(set.mapNotNull { it.p?.toDouble() }))
            put("per_m2", dist(sold.filter { it.attrs.area > 0 }.map { (it.price!! / it.attrs.area).roundToLong().toDouble() }))
            put("po", buildJsonObject { put("n", set.count { it.po }); put("sold", sold.count { it.po }) })
            put("dynamics", JsonArray(set.mapNotNull { (it.resAt ?: it.pub)?.year }.toSortedSet().map { y ->
                val prices = sold.filter { it.resAt?.year == y }.mapNotNull { it.price?.toDouble() }.sorted()
                buildJsonObject {
                    put("year", y); put("deals", closed.count { it.resAt?.year == y }); put("sold", prices.size)
                    put("ads", set.count { it.pub?.year == y }); put("median", quantile(prices, 0.5)?.roundToLong())
                }
            }))
            put("examples", JsonArray(closed.sortedByDescending { it.resAt }.take(8).map { l ->
                buildJsonObject {
                    put("d", l.json.str("d")); put("year", l.attrs.year); put("area", l.attrs.area); put("rn", l.json.strOrNull("rn"))
                    put("at", l.json.strOrNull("res_at")); put("k", l.kind); put("state", l.res); put("single", l.single)
                    put("price", l.price); put("start", l.p); put("days", l.days)
                }
            }))
            put("open_lots", JsonArray(set.filter { it.open(now) }.sortedBy { it.at }.map { l ->
                buildJsonObject {
                    put("id", l.id); put("p", l.p); put("d", l.json.str("d")); put("po", l.po)
                    put("at", l.json.strOrNull("at")); put("rn", l.json.strOrNull("rn"))
                }
            }))
        }
    }

    /** Match tiers, narrowest first: a description and a test. */
    private fun tiers(cat: String, a: Attrs): List<Pair<String, (RegLot) -> Boolean>> {
        val name = catNames[cat] ?: cat
        val out = ArrayList<Pair<String, (RegLot) -> Boolean>>()
        when (cat) {
            "auto" -> if (a.brand != null) {
                if (a.model != null) {
                    val years = if (a.year > 0) ", ${a.year - 2}–${a.year + 2} г." else ""
                    out += "${a.brand} ${a.model}$years" to { l: RegLot ->
                        l.attrs.brand == a.brand && l.attrs.model.equals(a.model, true) && (a.year == 0 || abs(l.attrs.year - a.year) <= 2)
                    }
                }
                out += "${a.brand}, все модели" to { l: RegLot -> l.attrs.brand == a.brand }
            }
            "flat" -> if (a.rooms > 0) {
                if (a.area > 0) out += "$name, ${a.rooms} комн., ${(a.area * 0.75).roundToLong()}–${(a.area * 1.25).roundToLong()} м²" to
                    { l: RegLot -> l.attrs.rooms == a.rooms && l.attrs.area in a.area * 0.75..a.area * 1.25 }
                out += "$name, ${a.rooms} комн." to { l: RegLot -> l.attrs.rooms == a.rooms }
            }
            else -> if (a.area > 0) out += "$name, ${(a.area * 0.5).roundToLong()}–${(a.area * 1.5).roundToLong()} м²" to
                { l: RegLot -> l.attrs.area in a.area * 0.5..a.area * 1.5 }
        }
        out += name to { _: RegLot -> true }
        return out
    }

    private fun detect(text: String): Attrs {
        val brand = BRANDS.firstOrNull { Regex("(?i)(^|[^\\p{L}])${Regex.escape(it)}([^\\p{L}]|$)").containsMatchIn(text) }
        val model = brand?.let { Regex("(?i)${Regex.escape(it)}\\s+([\\p{L}\\d][\\p{L}\\d-]*)").find(text)?.groupValues?.get(1) }
        val year = Regex("""(19[5-9]\d|20[0-4]\d)\s*г""").find(text)?.groupValues?.get(1)?.toInt() ?: 0
        val area = Regex("""(\d[\d\s]*(?:[.,]\d+)?)\s*(?:кв\.?\s*м|м²|м2)""").find(text)?.groupValues?.get(1)
            ?.replace(Regex("\\s"), "")?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
        val rooms = Regex("""(\d)\s*(?:комнат|-?комн)""").find(text)?.groupValues?.get(1)?.toInt() ?: 0
        return Attrs(brand, model, year, area, rooms)
    }

    private fun guessCat(text: String): String? {
        val t = text.lowercase()
        return when {
            "квартир" in t -> "flat"
            "участ" in t -> "land"
            "помещени" in t || "здани" in t -> "commercial"
            "требовани" in t -> "debt"
            "экскаватор" in t || "погрузчик" in t || "трактор" in t -> "machinery"
            "станок" in t || "оборудован" in t -> "equipment"
            "автомоб" in t || BRANDS.any { it.lowercase() in t } -> "auto"
            else -> null
        }
    }

    /** A region code from a code or a name ("Псков" finds "Псковская область"). */
    private fun regionCode(s: String): String? {
        val r = s.trim().lowercase()
        if (r.isEmpty()) return null
        if (r in regions) return r
        return regions.entries.firstOrNull { it.value.lowercase() == r }?.key
            ?: regions.entries.firstOrNull { r.length >= 4 && it.value.lowercase().startsWith(r) }?.key
            ?: regions.entries.firstOrNull { r.contains(it.value.lowercase().take(5)) }?.key
    }

    private fun counts(keys: List<String>, name: (String) -> String): JsonArray =
        JsonArray(keys.groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { count(it.key, name(it.key), it.value) })

    private fun count(k: String, name: String, n: Int) = buildJsonObject { put("k", k); put("name", name); put("n", n) }

    /** Median and quartiles (linear interpolation) with the count; nulls for no values. */
    private fun dist(values: List<Double>): JsonObject {
        val v = values.sorted()
        return buildJsonObject {
            put("median", quantile(v, 0.5)); put("p25", quantile(v, 0.25)); put("p75", quantile(v, 0.75)); put("n", v.size)
        }
    }

    private fun quantile(sorted: List<Double>, q: Double): Double? {
        if (sorted.isEmpty()) return null
        val pos = q * (sorted.size - 1)
        val lo = pos.toInt()
        val hi = minOf(lo + 1, sorted.size - 1)
        return round2(sorted[lo] + (sorted[hi] - sorted[lo]) * (pos - lo))
    }

    private fun round2(d: Double) = Math.round(d * 100) / 100.0

    private fun time(s: String?): LocalDateTime? =
        s?.let { runCatching { LocalDateTime.parse(it.trim().replace(' ', 'T').take(19)) }.getOrNull() }

    private companion object {
        const val PAGE = 20
        val SEED_ONLY = setOf("rg", "res", "res_at", "price", "single")
        val TYPE_CAT = mapOf(
            "CAR" to "auto", "FLAT" to "flat", "LAND" to "land", "NONRES" to "commercial", "BUILDING" to "commercial",
            "EQUIP" to "equipment", "SPECTECH" to "machinery", "DEBT" to "debt",
        )
        val DEPOSIT_BINS = mapOf("le10" to "до 10%", "10_20" to "10–20%", "gt20" to "более 20%")
        val SOLD_BINS = listOf(
            Triple("lt50", "до 50%", 0.0..<0.5), Triple("50_80", "50–80%", 0.5..<0.8),
            Triple("80_100", "80–100%", 0.8..<1.0), Triple("ge100", "100% и выше", 1.0..<Double.MAX_VALUE),
        )
        val BRANDS = listOf(
            "Nissan", "Toyota", "Lada", "Kia", "Hyundai", "Renault", "Volkswagen", "Skoda", "Ford", "Chevrolet", "Mitsubishi",
            "Mazda", "Citroën", "Citroen", "Peugeot", "BMW", "Mercedes-Benz", "Audi", "Haval", "Geely", "Chery", "Honda",
            "Opel", "JCB", "УАЗ", "ГАЗ", "КамАЗ",
        )
    }
}
