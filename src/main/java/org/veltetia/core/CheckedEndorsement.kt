/*
 * Pairs an admitted endorsement with its check result; certificate defaults to 0 and sharingMode
 * to null when not given.
 */
package org.veltetia.core

class CheckedEndorsement(
    val item: AdmittedEndorsement,
    val commit: ByteArray?,
    val comparison: Int,
    val problem: String?,
    val certificate: Int = 0,
    val sharingMode: String? = null,
) {
    /** Indica que existe un compromiso y no hay un motivo de fallo. */
    val verified: Boolean
        get() = commit != null && problem == null
}
