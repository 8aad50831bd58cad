/*
 * Lenient readers for snapshot fields whose JSON type may not match the declared one. Each helper
 * reads a single JSON element, rejects arrays and objects, and coerces the primitive to the target
 * type. Non-JSON decoders fall straight through to the plain decode call.
 */
package com.dalritor.app.data.backup

import java.math.BigDecimal
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

internal fun decodeFlexibleString(decoder: Decoder): String {
    val jsonDecoder = decoder as? JsonDecoder
    if (jsonDecoder != null) {
        val element = jsonDecoder.decodeJsonElement()
        val primitive = element as? JsonPrimitive
            ?: throw IllegalArgumentException("Unsupported string JSON element")
        return primitiveToString(primitive)
    }
    return decoder.decodeString()
}

internal fun primitiveToString(element: JsonPrimitive): String {
    // Any non-null primitive returns its text as written, so 1.50 gives "1.50" and true gives
    // "true"; a JSON null ends at the throw below.
    element.contentOrNull?.let { return it }
    element.intOrNull?.let { return it.toString() }
    element.longOrNull?.let { return it.toString() }
    element.doubleOrNull?.let { return BigDecimal.valueOf(it).stripTrailingZeros().toPlainString() }
    element.booleanOrNull?.let { return it.toString() }
    throw IllegalArgumentException("Unsupported string value: ${element.content}")
}

internal fun decodeFlexibleBool(decoder: Decoder): Boolean {
    val jsonDecoder = decoder as? JsonDecoder
    if (jsonDecoder != null) {
        val element = jsonDecoder.decodeJsonElement()
        val primitive = element as? JsonPrimitive
            ?: throw IllegalArgumentException("Unsupported bool JSON element")
        primitive.booleanOrNull?.let { return it }
        // Numbers count as flags by a zero test: 0 is false, and 1 or -3 is true. A quoted "1"
        // also parses here.
        primitive.intOrNull?.let { return it != 0 }
        if (primitive.content == "true") return true
        if (primitive.content == "false") return false
        // Other text such as "yes" is rejected.
        throw IllegalArgumentException("Unsupported bool value: ${primitive.content}")
    }
    return decoder.decodeBoolean()
}

internal fun decodeFlexibleInt(decoder: Decoder): Int {
    val jsonDecoder = decoder as? JsonDecoder
    if (jsonDecoder != null) {
        val element = jsonDecoder.decodeJsonElement()
        val primitive = element as? JsonPrimitive
            ?: throw IllegalArgumentException("Unsupported int JSON element")
        primitive.intOrNull?.let { return it }
        // Values beyond Int range keep only their low 32 bits, e.g. 4294967297 becomes 1.
        primitive.longOrNull?.let { return it.toInt() }
        if (primitive.isString) {
            return primitive.content.toIntOrNull()
                ?: throw IllegalArgumentException("Unsupported int value: ${primitive.content}")
        }
        // Unquoted fractions such as 2.5, and JSON null, end here.
        throw IllegalArgumentException("Unsupported int value: ${primitive.content}")
    }
    return decoder.decodeInt()
}
