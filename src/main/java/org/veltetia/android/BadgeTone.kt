/*
 * Lists four tone values: alarm, signed, notice and pending.
 */
package org.veltetia.android

enum class BadgeTone { ALARM, SIGNED, NOTICE, PENDING }
