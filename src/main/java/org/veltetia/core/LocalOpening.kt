/*
 * One access request prepared on this device: the native opening handle, the request id and its
 * deadline, the signed request body and the idempotency keys for posting and cancelling it. received
 * collects the persons whose contributions the handle has already taken in.
 */
package org.veltetia.core

class LocalOpening(
    val handle: Long,
    val id: String,
    val documentId: String,
    val version: Long,
    val expires: Long,
    val started: Long,
    val action: String,
    val body: ByteArray,
    val caseId: String,
    val intent: String,
    val cancellationAction: String,
) {
    val received = mutableSetOf<String>()
}
