/*
 * The measured place of a list on screen, in window pixels: written on each layout pass and read
 * after a frame, so it is a plain holder and not Compose state.
 */
package org.veltetia.android

internal class ListGeometry {
    var top: Int = 0
    var height: Int = 0
}
