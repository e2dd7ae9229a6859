/*
 * Immutable UI state, whose defaults describe no profile, idle and no message.
 */
package org.veltetia.android

data class LocalView(
    val exists: Boolean = false,
    val busy: Boolean = false,
    val unavailable: Boolean = false,
    val message: String = "",
    val signatureProfile: Int? = null,
    val deviceLabel: String = "",
    val personName: String? = null,
)
