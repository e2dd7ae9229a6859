/*
 * Private upload messages and an envelope size limit. One message asks the user to confirm direct
 * mode, and the other warns when a joint case is now announced as direct.
 */
@file:JvmName("DocumentUploadKt")

package org.veltetia.core

private const val DIRECT_CONFIRMATION_PROBLEM = "Este caso está en modo directo: cada destinatario recibirá la clave completa del documento. Confirme el modo directo para subirlo."

private const val MAXIMUM_ENVELOPE_BYTES = 16_980_274

private const val MODE_DOWNGRADE_WARNING = "Este caso era conjunto y ahora el servidor lo anuncia como directo. La política del caso no va firmada por la administración: confirme el cambio con ella antes de subir, porque en directo cada destinatario puede abrir solo."
