/*
 * Holds a person's id, display name, kind, admin flag and signature scheme.
 */
package org.veltetia.core

data class PersonEntry(
    val personId: String,
    val displayName: String,
    val kind: String,
    val admin: Boolean,
    val signatureScheme: Int,
)
