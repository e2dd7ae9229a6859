/*
 * Stores a square grid of QR modules row by row and answers whether a cell is dark.
 */
package org.veltetia.core

class QrMatrix(
    val size: Int,
    private val modules: BooleanArray,
) {
    init {
        require(size > 0 && modules.size == size * size)
    }

    fun dark(x: Int, y: Int): Boolean = modules[y * size + x]
}
