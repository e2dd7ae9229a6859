/*
 * Holds the sidecar's indented JSON settings and its cap on file-name length.
 */
package org.veltetia.core

import kotlinx.serialization.json.Json

/** Pretty-printed JSON for sidecar files. */
internal val SIDECAR_JSON = Json { prettyPrint = true }

internal const val FILE_NAME_MAX_CHARS = 255
