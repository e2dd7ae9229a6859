/*
 * Holds one person's and device's decision on an access request, read from the request's decisions
 * array.
 */
package org.veltetia.core

data class AccessDecisionItem(
    val personId: String,
    val deviceId: String,
    val decision: String,
)
