/*
 * Encodes 1 to 2048 characters of text as a QR code, using medium error correction, no margin and
 * UTF-8.
 */
package org.veltetia.core

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCode {
    fun encode(text: String): QrMatrix {
        require(text.isNotEmpty() && text.length <= 2048)
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 0,
            EncodeHintType.CHARACTER_SET to "UTF-8",
        )
        // With width and height 0, the writer returns the smallest size, one cell per module.
        val bits = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, hints)
        val size = bits.width
        // Row-major order: with size 21, index 25 gives x 4, y 1.
        val modules = BooleanArray(size * size) { index ->
            bits.get(index % size, index / size)
        }
        return QrMatrix(size, modules)
    }
}
