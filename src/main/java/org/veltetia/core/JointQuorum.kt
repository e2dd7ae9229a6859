/*
 * A met quorum of a joint opening: the access context and trust it was judged under, and the client
 * and lawyer contributions counted against the lawyer threshold.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

class JointQuorum(
    val context: JsonObject,
    val trust: NativeDocumentTrust,
    val clients: Int,
    val lawyers: Int,
    val threshold: Int,
)
