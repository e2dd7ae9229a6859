/*
 * Holder of threshold, lawyer limit, revision and action values.
 */
package org.veltetia.core

internal class PendingGlobalPolicy(
    val minThreshold: Int,
    val maxLawyers: Int,
    val revision: Long,
    val action: String,
)
