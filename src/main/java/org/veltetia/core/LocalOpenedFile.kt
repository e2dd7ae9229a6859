/*
 * A decrypted file held in memory with the version it came from. pendingRequest names the joint
 * request whose completion is still to be posted under completionAction before expires; it is null
 * for direct openings and once the completion is confirmed.
 */
package org.veltetia.core

class LocalOpenedFile(
    val name: String,
    val mime: String,
    val bytes: ByteArray,
    var pendingRequest: String?,
    val completionAction: String?,
    val expires: Long,
    val documentId: String,
    val version: Long,
    val caseId: String,
    val intent: String,
    val sharingMode: String,
)
