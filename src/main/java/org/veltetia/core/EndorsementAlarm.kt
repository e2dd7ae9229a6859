/*
 * Serializable record tying a signed endorsement to a document version and person.
 */
package org.veltetia.core

import kotlinx.serialization.Serializable

@Serializable
data class EndorsementAlarm(val documentId: String, val version: Long, val personId: String, val signedEndorsement: String)
