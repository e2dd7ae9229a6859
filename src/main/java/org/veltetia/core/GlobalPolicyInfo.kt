/*
 * Holds a policy's minimum threshold, lawyer limit and revision as plain values.
 */
package org.veltetia.core

data class GlobalPolicyInfo(val minThreshold: Int, val maxLawyers: Int, val revision: Long)
