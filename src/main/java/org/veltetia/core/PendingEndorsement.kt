package org.veltetia.core

import kotlinx.serialization.Serializable

/**
 * A locally staged endorsement for a document version, or a recorded refusal
 * to stage one.
 *
 * @param idempotencyKey key reused on every retry of this endorsement.
 * @param signedEndorsement the signed endorsement blob.
 * @param uploadId the upload this endorsement relates to, if any.
 * @param rejection the reason staging was refused; `null` when staged.
 */
@Serializable
data class PendingEndorsement(
    val documentId: String,
    val version: Long,
    val personId: String,
    val idempotencyKey: String,
    val signedEndorsement: String,
    val uploadId: String? = null,
    val rejection: String? = null,
    /** Status code of the refused call, if any. */
    val rejectionStatus: Int? = null,
    /** Reason code of the refused call, if any. */
    val rejectionCode: String? = null,
)
