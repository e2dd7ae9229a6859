/*
 * Extension readers pull typed fields out of server JSON and throw on anything missing or
 * malformed, so callers receive either a checked value or an exception.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

private const val MANIFEST_HEADER_BYTES = 129
private const val MANIFEST_PROFILE_OFFSET = 13
private const val MANIFEST_RECIPIENT_BYTES = 98
private const val MANIFEST_SHARING_OFFSET = 14
private const val SIGNING_KEY_HASH_BYTES = 32
private const val SIGNING_KEY_HASH_OFFSET = 32
private const val TRUST_RECORD_BYTES = 96
private val MANIFEST_PREFIX = byteArrayOf(0x53,0x44,0x4d,0x46,0x01,0x04,0,0,0x20,0,1,0,0x02,0x01,0x01)

/**
 * Throws if the key is absent or if any array element is not a JSON object.
 */
fun JsonObject.items(key: String): List<JsonObject> =
    getValue(key).jsonArray.map { it.jsonObject }

fun JsonObject.id(key: String): String {
    val value = text(key)
    // Validates the value as a 16-byte hex identifier.
    Encoding.hex(value, 16)
    return value
}

fun JsonObject.revision(key: String): Long {
    val value = text(key)
    // Accepts 1 to 19 digits without a leading zero, so "42" passes while "042" and "0" fail.
    require(Regex("[1-9][0-9]{0,18}").matches(value))
    // A 19-digit value such as 9999999999999999999 passes the pattern but exceeds Long.MAX_VALUE,
    // so toLong throws NumberFormatException.
    val parsed = value.toLong()
    require(parsed > 0)
    return parsed
}
