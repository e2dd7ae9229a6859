/*
 * Holds the not-a-recipient message and an opening lifetime.
 */
package org.veltetia.core

const val NOT_A_RECIPIENT = "Este equipo no es destinatario de esta versión; pide una entrega desde otro equipo tuyo."

/**
 * 900,000,000,000 ns is 900 seconds, fifteen minutes.
 */
private const val OPENING_LIFETIME_NANOS = 900_000_000_000L
