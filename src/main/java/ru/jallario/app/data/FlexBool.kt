/*
 * Decodes a Boolean that JSON may carry as a boolean, number or string; non-JSON formats use plain
 * decodeBoolean.
 */
package ru.jallario.app.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Читает true/"true"/1/"1" как true; null, прочие значения и не-примитивы дают false. */
object FlexBool : KSerializer<Boolean> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("FlexBool", PrimitiveKind.BOOLEAN)

    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)

    override fun deserialize(decoder: Decoder): Boolean {
        // Only a JsonDecoder exposes the raw element, so other decoders read a strict boolean.
        val json = decoder as? JsonDecoder ?: return decoder.decodeBoolean()
        val el = json.decodeJsonElement()
        return if (el is JsonPrimitive && el !is JsonNull) {
            // content gives the primitive's text unquoted, so true, "TRUE" and 1 all match, while
            // 2, "1.0" or "yes" give false.
            val s = el.content.lowercase()
            s == "true" || s == "1"
        } else {
            false
        }
    }
}
