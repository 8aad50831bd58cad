package com.dalritor.app.data.backup

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonPrimitive

/**
 * Читаем `Boolean`-поля нашего JSON терпимо, через [decodeFlexibleBool].
 * При записи всегда пишем обычный JSON-boolean.
 */
object SnapshotBoolSerializer : KSerializer<Boolean> {
    /**
     * Declared as BOOLEAN so the descriptor matches what serialize writes.
     */
    override val descriptor = PrimitiveSerialDescriptor("SnapshotBool", PrimitiveKind.BOOLEAN)
    /**
     * Reading is lenient, but writing always emits a plain boolean, so a decoded and re-exported
     * snapshot normalizes the field.
     */
    override fun deserialize(decoder: Decoder): Boolean = decodeFlexibleBool(decoder)
    override fun serialize(encoder: Encoder, value: Boolean) {
        // Для JSON явно пишем JsonPrimitive(value), то есть голый `true`/`false`.
        if (encoder is JsonEncoder) encoder.encodeJsonElement(JsonPrimitive(value))
        else encoder.encodeBoolean(value)
    }
}
