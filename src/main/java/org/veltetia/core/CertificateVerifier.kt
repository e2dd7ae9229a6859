/*
 * Checks the device's signing and receiving certificates against the configured root, the fetched
 * intermediate and the CRL. It keeps a stored trust floor so the authority, CRL number and clock
 * cannot move backwards between checks. refresh does the fetches and the native validation, saves
 * the new floor through save, and calls onRevoked when the result flags revocation. validate wraps
 * refresh in a trace measurement and then zeroes the returned CRL buffer. current is read both
 * before validation and again just before saving.
 */
package org.veltetia.core

class CertificateVerifier(
    private val config: ProfileConfig,
    private val handle: Long,
    private val http: ClientHttp,
    private val clock: ClientClock,
    private val current: () -> PublicClientState,
    private val save: (PublicClientState) -> Unit,
    private val onRevoked: () -> Unit,
    private val cryptography: IdentityCryptography = JniIdentityCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared
) {
    /**
     * Callers get no result back; the CRL bytes are wiped after tracing, and any exception from
     * refresh propagates.
     */
    fun validate(certificates: StoredCertificates, flow: TraceFlow = TraceFlow.SESION) {
        trace.measure(
            flow,
            "Verificar certificados",
            "Ed25519 · X.509 v3 · CRL v2",
            "RFC 5280 §6.1 y §6.3 · RFC 8410",
            fields = { authority -> IdentityTrace.certificateFields(certificates, authority) },
            block = { refresh(certificates) }
        ).crl.fill(0)
    }

    fun refresh(certificates: StoredCertificates): VerifiedAuthority {
        val root = Encoding.base64(config.rootDer, 4096)
        // This is null on first use, which skips the clock and authority checks and sets the
        // minimum CRL number to 0.
        val previous = current().trust
        val authorities = http.json("GET", "/authorities", ca = true)
        // The server's root must match the configured root byte for byte before the intermediate
        // or the CRL is read.
        require(Encoding.base64(authorities.text("root_der"), 4096) contentEquals root) {
            "La CA no coincide con la raíz configurada."
        }
        val intermediate = Encoding.base64(authorities.text("intermediate_der"), 4096)
        // From here on, the catch below wipes this buffer on any failure.
        val crl = http.call("GET", "/crl", ca = true).body
        try {
            val now = clock.seconds()
            // With a floor observed at 1000, now = 999 is rejected and now = 1000 is accepted.
            require(previous == null || now >= previous.observedAt) {
                "El reloj retrocedió. Corrija la hora antes de continuar."
            }
            // The stored CRL number becomes the minimum passed to native validation, so a CRL
            // numbered below it is not taken as the new floor.
            val result = cryptography.validateCertificates(
                handle,
                root,
                intermediate,
                crl,
                Encoding.base64(certificates.signing, 4096),
                Encoding.base64(certificates.receiving, 4096),
                now,
                minimumCrl = Encoding.uint64(previous?.number ?: "0")
            )
            // Layout: authority hash [0, 32), CRL number [32, 40), revocation flags at 56 and 57.
            require(result.size == 58)
            // The authority is the first 32 bytes as hex, 64 characters.
            val authority = Encoding.hex(result.copyOfRange(0, 32))
            // Once an authority is stored, a result naming any other one fails.
            require(previous == null || previous.authority == authority) { "Cambió la raíz del perfil." }
            val number = Encoding.uint64(result, 32)
            val trust = TrustFloor(authority, number, now)
            // A nonzero value in either flag byte marks the device revoked.
            val revoked = result[56].toInt() != 0 || result[57].toInt() != 0
            // The new trust floor is stored even when the device turns out to be revoked.
            try {
                // State is read again here so that only trust is replaced and every other field
                // keeps its latest value.
                save(current().copy(trust = trust))
            } finally {
                // finally makes onRevoked run even if save throws.
                if (revoked) onRevoked()
            }
            // Revocation still fails the call, after the floor is saved and the callback has run.
            require(!revoked) { "Dispositivo revocado." }
            // The returned value includes the 8 CRL-number bytes and the whole 58-byte result.
            return VerifiedAuthority(root, intermediate, crl, now, result.copyOfRange(32, 40), result)
        } catch (e: Throwable) {
            // This also covers the revocation failure, so the CRL never leaves a failed call
            // unwiped.
            crl.fill(0)
            throw e
        }
    }
}
