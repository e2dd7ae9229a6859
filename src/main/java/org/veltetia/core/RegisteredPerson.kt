/*
 * Immutable value holding a person's id, display name, kind and signature scheme.
 */
package org.veltetia.core

data class RegisteredPerson(val personId: String, val displayName: String, val kind: String, val signatureScheme: Int)
