package org.veltetia.core

/** The prepared input to open an existing document version. */
data class OpenedVersion(
    val documentId: String,
    val version: Long,
    val intent: String,
    val sharingMode: String,
)
