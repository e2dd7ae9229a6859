/*
 * Holds a raw HTTP reply and parses its body as a JSON object on demand.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

data class HttpReply(
    val status: Int,
    val body: ByteArray,
    val headers: Map<String, String> = emptyMap(),
) {
    fun json(): JsonObject = ProfileJson.json.parseToJsonElement(body.decodeToString()).jsonObject
}
