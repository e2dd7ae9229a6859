/*
 * Shared Json settings: unknown keys fail decoding, nulls are omitted, and defaults are always
 * written.
 */
package org.veltetia.core

import kotlinx.serialization.json.Json

object ProfileJson {
    val json = Json {
        ignoreUnknownKeys = false
        explicitNulls = false
        encodeDefaults = true
    }
}
