/*
 * Value for a labelled segment of a given size, not secret unless flagged.
 */
package org.veltetia.core

data class Segment(val label: String, val size: Int, val secret: Boolean = false)
