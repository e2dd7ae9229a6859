/*
 * Record of one upload: case, document, version, path, envelope bytes, signature,
 * revision.
 */
package org.veltetia.core

internal data class PendingUpload(
    val id: String,
    val caseId: String,
    val documentId: String,
    val version: Long,
    val path: String,
    val envelope: ByteArray,
    val signature: String,
    val revision: Long,
)
