/*
 * Draws an invitation text as a QR code: the core QrCode encodes it and each dark module of the
 * matrix is painted black on a white square with a quiet zone around it.
 */
package org.veltetia.android

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.veltetia.core.QrCode

@Composable
fun InvitationQr(text: String, modifier: Modifier = Modifier) {
    val matrix = remember(text) { QrCode.encode(text) }
    Canvas(
        modifier
            .aspectRatio(1f)
            .background(Color.White)
            .padding(16.dp)
            .semantics { contentDescription = "Código QR de la invitación" },
    ) {
        val cell = size.minDimension / matrix.size
        for (y in 0 until matrix.size) {
            for (x in 0 until matrix.size) {
                if (matrix.dark(x, y)) {
                    // Cells overlap by a hair so no seams show between neighbouring modules.
                    drawRect(Color.Black, Offset(x * cell, y * cell), Size(cell + 0.5f, cell + 0.5f))
                }
            }
        }
    }
}
