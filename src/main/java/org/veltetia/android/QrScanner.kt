/*
 * Declares a callback-based QR scanning contract.
 */
package org.veltetia.android

/**
 * Scans a QR code and hands the result to [scan]'s callback.
 */
internal interface QrScanner {
    fun scan(onResult: (ScanResult) -> Unit)
}
