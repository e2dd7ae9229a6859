package org.veltetia.core

import kotlinx.serialization.Serializable

/**
 * A contact's stored signing and receiving certificates.
 */
@Serializable
public data class StoredCertificates(
    val signing: String,
    val receiving: String,
)
