/*
 * One segment of a byte strip with its width and tone, as TraceRows.stripRows lays them out.
 */
package org.veltetia.android

import org.veltetia.core.Segment

data class StripCell(val segment: Segment, val width: Int, val tone: StripTone)
