/*
 * Holds one access request as read from JSON; AccessResponses.item builds it only after
 * cross-checking the signed request bytes.
 */
package org.veltetia.core

data class AccessItem(
    val id: String,
    val documentId: String,
    val version: Long,
    val requesterPersonId: String,
    val requesterDeviceId: String,
    val state: String,
    val expiresAt: Long,
    val intent: String,
    val decisions: List<AccessDecisionItem>,
)
