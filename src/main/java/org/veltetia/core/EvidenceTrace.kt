/*
 * Records evidence-export steps in a CryptoTrace under the EVIDENCIA flow. collect wraps the
 * export itself, so any failure is logged as FAILED and rethrown. exported then logs the commit
 * check, one entry per exported file, and shell commands built from each endorsement file's bytes,
 * so the evidence can be checked by hand with OpenSSL.
 */
package org.veltetia.core

/** Trazabilidad de la exportación de evidencia. */
object EvidenceTrace {
    /**
     * Catches Throwable only to record it. The same error is rethrown, so callers still see the
     * failure.
     */
    fun collect(trace: CryptoTrace, files: () -> Map<String, ByteArray>) = try {
        files()
    } catch (error: Throwable) {
        trace.record(TraceFlow.EVIDENCIA, EXPORT_TITLE, EXPORT_PRIMITIVE, "FIPS 202", TraceStatus.FAILED) { listOf(CryptoTrace.error(error)) }
        throw error
    }

    /** Registra cada fichero exportado; content.sdcf y salt.hex quedan ocultos. */
    fun exported(trace: CryptoTrace, files: Map<String, ByteArray>, divergence: Boolean) {
        trace.record(TraceFlow.EVIDENCIA, EXPORT_TITLE, EXPORT_PRIMITIVE, "FIPS 202") {
            buildList {
                // With divergence, the commit check is reported as covering only the own
                // endorsement, and the content-divergence check is recorded as not passed.
                if (divergence) {
                    add(TraceField.Check("Commit recalculado", true, "solo el SDEN propio · SHA3-256(SDOC-ENDORSE-COMMIT-v1 ‖ 0x00 ‖ sal ‖ SDCF)"))
                    add(TraceField.Check("Divergencia de contenido", false, "el servidor rechazó el SDEN propio (commit_mismatch); el SDEN listado no se comparó con el contenido"))
                } else add(TraceField.Check("Commit recalculado", true, "SHA3-256(SDOC-ENDORSE-COMMIT-v1 ‖ 0x00 ‖ sal ‖ SDCF)"))
                // Files appear in the map's iteration order. Names in PRIVATE_FILES show only
                // their byte count.
                files.forEach { (name, bytes) ->
                    add(
                        if (name in PRIVATE_FILES) TraceField.Hidden(name, bytes.size)
                        else TraceField.Text(name, TraceFormat.size(bytes.size))
                    )
                }
                addAll(commands(files))
            }
        }
    }

    /** Comandos de verificación manual construidos desde los nombres y offsets de los ficheros exportados. */
    private fun commands(files: Map<String, ByteArray>): List<TraceField> = buildList {
        add(TraceField.Text("Requisitos", "OpenSSL 3, xxd y un shell POSIX en la carpeta"))
        add(TraceField.Text("Guion", "python3 verify-endorsements.py <carpeta> (Python 3; scripts/ del repositorio)"))
        add(TraceField.Text("Raíz", "openssl x509 -in ca-chain.pem -out raiz.pem"))
        add(TraceField.Text("Commit", "{ printf '$COMMIT_LABEL\\0'; xxd -r -p salt.hex; cat content.sdcf; } | openssl dgst -sha3-256 -r"))
        // Only names of the form endorsement-*.sden get commands. The role, signer id and profile
        // are read from each file's own bytes.
        files.filter { it.key.startsWith("endorsement-") && it.key.endsWith(SDEN) }.forEach { (name, bytes) ->
            val role = EndorsementTrace.roleLabel(bytes[ROLE_OFFSET].toInt())
            val signer = "signer-${Encoding.hex(bytes.copyOfRange(DEVICE_OFFSET, DEVICE_OFFSET + 16))}.pem"
            val pss = EndorsementTrace.profile(bytes) == SignatureProfiles.RSA_PSS_3072
            // La firma sigue al contexto tras un campo de longitud de 1 byte (EC) o 2 bytes (RSA-PSS).
            val signatureOffset = CONTEXT_BYTES + (if (pss) 2 else 1)
            val padding = if (pss) PSS_OPTIONS else ""
            add(TraceField.Text("Cadena $role", "openssl verify -CAfile raiz.pem -untrusted ca-chain.pem -crl_check -CRLfile ca-chain.pem $signer"))
            // The signed message is SIGN_LABEL followed by the first CONTEXT_BYTES of the file.
            // Because tail -c counts from 1, an EC file's signature is read with tail -c +221 (219
            // + 1 + 1).
            add(
                TraceField.Text(
                    "Firma $role",
                    "{ printf '$SIGN_LABEL'; head -c $CONTEXT_BYTES $name; } > mensaje.bin && " +
                        "tail -c +${signatureOffset + 1} $name > firma.bin && openssl x509 -in $signer -noout -pubkey > clave.pem && " +
                        "openssl dgst -sha3-256 ${padding}-verify clave.pem -signature firma.bin mensaje.bin"
                )
            )
            // Prints the 32 bytes at COMMIT_OFFSET as hex, for comparison with the recalculated
            // commit digest.
            add(TraceField.Text("Commit $role", "tail -c +${COMMIT_OFFSET + 1} $name | head -c 32 | xxd -p -c 32"))
        }
    }
}

/*
 * Shared constants for evidence export: trace labels, the labels hashed into commits and
 * signatures, and the endorsement-file offsets that the generated shell commands rely on.
 */
internal const val EXPORT_TITLE = "Exportar evidencia"

internal const val EXPORT_PRIMITIVE = "SHA3-256 · SDOC-ENDORSEMENT-EVIDENCE-v1"

internal const val COMMIT_LABEL = "SDOC-ENDORSE-COMMIT-v1"

internal const val SDEN = ".sden"

internal const val ROLE_OFFSET = 185

internal const val DEVICE_OFFSET = 137

/**
 * openssl dgst options for RSA-PSS with a 32-byte salt and SHA3-256 MGF1. The trailing space
 * separates them from -verify.
 */
internal const val PSS_OPTIONS =
    "-sigopt rsa_padding_mode:pss -sigopt rsa_pss_saltlen:32 -sigopt rsa_mgf1_md:sha3-256 "

/** Archivos privados: la traza solo muestra su tamaño, no su contenido. */
internal val PRIVATE_FILES = setOf("content.sdcf", "salt.hex")
