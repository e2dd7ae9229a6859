/*
 * Stand-in for the Google code scanner (Play services' GmsBarcodeScanning and the camera), a
 * Robolectric shadow named in robolectric.properties. getClient hands out a scanner whose
 * startScan opens the "camera" and waits; the test shows it a picture (show), which is decoded
 * with ZXing as the scanner would, and the QR code's text comes back as the Barcode's raw value.
 * The person may also back out (cancel).
 */
package org.veltetia.stubs.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BinaryBitmap
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

@Implements(GmsBarcodeScanning::class)
class CodeScannerStandIn {
    private class Scan(val result: TaskCompletionSource<Barcode>, val cancel: CancellationTokenSource)

    private object Camera : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            val cancel = CancellationTokenSource()
            val scan = Scan(TaskCompletionSource(cancel.token), cancel)
            open = scan
            return scan.result.task
        }

        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }

    companion object {
        @Volatile
        private var open: Scan? = null

        val showing: Boolean get() = open != null

        @JvmStatic
        @Implementation
        fun getClient(context: Context): GmsBarcodeScanner = Camera

        @JvmStatic
        @Implementation
        fun getClient(context: Context, options: GmsBarcodeScannerOptions): GmsBarcodeScanner = Camera

        /**
         * The camera sees [picture]: a QR code in it ends the scan with its text; a picture with
         * none leaves the scanner open, as the camera keeps looking, and gives false.
         */
        fun show(picture: Bitmap): Boolean {
            val scan = checkNotNull(open) { "The scanner is not open" }
            val pixels = IntArray(picture.width * picture.height)
            picture.getPixels(pixels, 0, picture.width, 0, 0, picture.width, picture.height)
            val found = try {
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(picture.width, picture.height, pixels))))
            } catch (_: NotFoundException) {
                return false
            }
            val corners = found.resultPoints.map { Point(it.x.toInt(), it.y.toInt()) }.toTypedArray()
            val source = object : BarcodeSource {
                override fun getFormat() = Barcode.FORMAT_QR_CODE
                override fun getValueType() = Barcode.TYPE_TEXT
                override fun getBoundingBox() =
                    Rect(corners.minOf { it.x }, corners.minOf { it.y }, corners.maxOf { it.x }, corners.maxOf { it.y })
                override fun getCalendarEvent() = null
                override fun getContactInfo() = null
                override fun getDriverLicense() = null
                override fun getEmail() = null
                override fun getGeoPoint() = null
                override fun getPhone() = null
                override fun getSms() = null
                override fun getUrl() = null
                override fun getWifi() = null
                override fun getDisplayValue() = found.text
                override fun getRawValue() = found.text
                override fun getRawBytes() = found.rawBytes
                override fun getCornerPoints() = corners
            }
            open = null
            scan.result.setResult(Barcode(source))
            return true
        }

        /** The person backs out of the scanner. */
        fun cancel() {
            val scan = checkNotNull(open) { "The scanner is not open" }
            open = null
            scan.cancel.cancel()
        }

        @Resetter
        @JvmStatic
        fun reset() { open = null }
    }
}
