package ru.jallario.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Единый Json приложения: лишние ключи сервера не ломают разбор. */
val appJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

/** Содержимое примитива (число или строка); null, JsonNull и не-примитивы дают null. */
private fun Decoder.flexContent(): String? {
    val json = this as? JsonDecoder ?: return decodeString()
    val el = json.decodeJsonElement()
    return if (el is JsonPrimitive && el !is JsonNull) el.content.trim() else null
}

/** Читает число или числовую строку; null и мусор дают 0. Дробные значения отбрасывают дробь. */
object FlexInt : KSerializer<Int> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexInt", PrimitiveKind.INT)
    override fun serialize(encoder: Encoder, value: Int) = encoder.encodeInt(value)
    override fun deserialize(decoder: Decoder): Int = decoder.flexContent()?.toDoubleOrNull()?.toInt() ?: 0
}

object FlexLong : KSerializer<Long> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexLong", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Long) = encoder.encodeLong(value)
    override fun deserialize(decoder: Decoder): Long = FlexLongOrNull.deserialize(decoder) ?: 0L
}

object FlexDouble : KSerializer<Double> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexDouble", PrimitiveKind.DOUBLE)
    override fun serialize(encoder: Encoder, value: Double) = encoder.encodeDouble(value)
    override fun deserialize(decoder: Decoder): Double = FlexDoubleOrNull.deserialize(decoder) ?: 0.0
}

/** Строка или число как текст; null и не-примитивы дают "". */
object FlexString : KSerializer<String> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexString", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
    override fun deserialize(decoder: Decoder): String = decoder.flexContent() ?: ""
}

object FlexLongOrNull : KSerializer<Long?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexLongOrNull", PrimitiveKind.LONG)
    override fun serialize(encoder: Encoder, value: Long?) =
        if (value == null) encoder.encodeNull() else encoder.encodeLong(value)
    override fun deserialize(decoder: Decoder): Long? = decoder.flexContent()
        ?.let { it.toLongOrNull() ?: it.toDoubleOrNull()?.toLong() }
}

object FlexDoubleOrNull : KSerializer<Double?> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("FlexDoubleOrNull", PrimitiveKind.DOUBLE)
    override fun serialize(encoder: Encoder, value: Double?) =
        if (value == null) encoder.encodeNull() else encoder.encodeDouble(value)
    override fun deserialize(decoder: Decoder): Double? = decoder.flexContent()?.toDoubleOrNull()
}

/** Словарь имён {"код": "имя"}; не-объект даёт пустую карту, не-строки пропускаются. */
fun toStringMap(raw: JsonElement?): Map<String, String> =
    (raw as? JsonObject)?.mapNotNull { (k, v) ->
        (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.let { k to it.content }
    }?.toMap().orEmpty()

/** Сохранённые затраты расчёта {"код": сумма} → суммы; нечисловые значения пропускаются. */
fun JsonElement?.toAmountMap(): Map<String, Double> =
    (this as? JsonObject)?.mapNotNull { (k, v) ->
        (v as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.toDoubleOrNull()?.let { k to it }
    }?.toMap().orEmpty()
