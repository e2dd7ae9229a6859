/*
 * File-private holder of threshold, lawyer limit, revision and action values.
 */
package org.veltetia.core

private class PendingGlobalPolicy(
    val minThreshold: Int,
    val maxLawyers: Int,
    val revision: Long,
    val action: String,
)
