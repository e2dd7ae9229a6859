/*
 * Starts a QR-only scan with the ML Kit code scanner and reports the outcome through onResult. A
 * decoded value becomes Code, and user cancellation becomes Cancelled. A scan failure triggers a
 * request to install the scanner's module: Preparing means an install was started and a later scan
 * may work. Unavailable covers modules that were already present, a failed install request, or any
 * exception thrown while creating the client or starting the scan.
 */
package org.veltetia.android

import android.app.Activity
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning

/**
 * Escaneo mediante la UI de Google Code Scanner.
 *
 * Si el escaneo falla, solicita la instalación del módulo y la respuesta distingue ese estado
 * ([ScanResult.Preparing]) de la falta de disponibilidad ([ScanResult.Unavailable]).
 */
internal class GmsQrScanner(private val activity: Activity) : QrScanner {

    override fun scan(onResult: (ScanResult) -> Unit) {
        val options =
            GmsBarcodeScannerOptions.Builder()
                // Solo se admiten códigos QR.
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .enableAutoZoom()
                .build()
        try {
            val scanner = GmsBarcodeScanning.getClient(activity, options)
            // A code with no raw value is still reported as Code, with an empty string.
            scanner
                .startScan()
                .addOnSuccessListener { onResult(ScanResult.Code(it.rawValue ?: "")) }
                .addOnCanceledListener { onResult(ScanResult.Cancelled) }
                .addOnFailureListener {
                    // The install request names this scanner client as the API whose module is
                    // needed.
                    ModuleInstall.getClient(activity)
                        .installModules(ModuleInstallRequest.newBuilder().addApi(scanner).build())
                        .addOnSuccessListener {
                            onResult(
                                if (it.areModulesAlreadyInstalled()) {
                                    // Modules already present means the failure was not a missing
                                    // module, so retrying will not help.
                                    ScanResult.Unavailable
                                } else {
                                    ScanResult.Preparing
                                },
                            )
                        }
                        .addOnFailureListener { onResult(ScanResult.Unavailable) }
                }
        } catch (_: Exception) {
            onResult(ScanResult.Unavailable)
        }
    }
}
