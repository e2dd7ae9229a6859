/*
 * Holds the shared byte codes and sizes for recovery encodings, plus JSON helpers that treat a
 * missing key or a JSON null as absent.
 */
@file:JvmName("RecoveryCodecKt")

package org.veltetia.core

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.jsonPrimitive

internal const val DESKTOP_CLASS: Byte = 1

internal const val ANDROID_CLASS: Byte = 2

internal const val DECISION_APPROVE: Byte = 1

internal const val DECISION_REJECT: Byte = 2

internal const val DECISION_BYTES = 139

internal const val GRANT_FIXED_BYTES = 137

fun JsonObject.optionalText(key: String): String? =
    this[key]?.takeUnless { it === JsonNull }?.jsonPrimitive?.content

/**
 * The Encoding.hex result is discarded, so the call serves only as a format check and the text
 * comes back unchanged.
 */
fun JsonObject.optionalId(key: String): String? =
    optionalText(key)?.also { Encoding.hex(it, 16) }

fun JsonObject.flag(key: String): Boolean = getValue(key).jsonPrimitive.boolean
