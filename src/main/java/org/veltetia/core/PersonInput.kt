/*
 * Module-internal input for a person: name, kind, verification flag, signature scheme.
 */
package org.veltetia.core

internal data class PersonInput(
    val displayName: String,
    val kind: String,
    val verified: Boolean,
    val signatureScheme: Int,
)
