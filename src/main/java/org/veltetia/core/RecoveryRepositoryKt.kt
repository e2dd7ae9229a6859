/*
 * Size limits on saved progress, and the only paths a mutation may use.
 */
package org.veltetia.core

import kotlin.text.Regex

internal const val MAX_COMPLETED_BATCHES = 4096
internal const val MAX_PENDING_BODY_CHARS = 512 * 1024

/**
 * Because matches is used, the whole path must fit one of these forms, with ids of 32 lowercase
 * hex characters.
 */
internal val MUTATION_PATH = Regex(
  "/(delivery-batches(?:/[0-9a-f]{32}(?:/(?:completion|cancellation|items/[0-9a-f]{32}(?:/acknowledgment)?))?)?|" +
    "recoveries|enrollments/[0-9a-f]{32}/(?:decision|activation)|devices/[0-9a-f]{32}/revocations)",
)
