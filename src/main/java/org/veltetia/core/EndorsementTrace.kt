/*
 * Builds the cryptographic trace entries for signing and verifying endorsements (SDEN), and reads
 * parts of a raw SDEN at fixed offsets. `sign` wraps the real signing call, times it, and records
 * either the error or the parsed fields. `verified` records one participant's check as the native
 * core returned it, and `compared` records the final cross-check of the commits. Byte positions
 * come from the constants at the end of this file. The profile byte picks the primitive label, the
 * standard reference and the signature offset.
 */
package org.veltetia.core

/** Trazas criptográficas del firmado y la verificación de las conformidades (SDEN). */
object EndorsementTrace {
    /** Fallo por defecto de una verificación sin campos del núcleo. */
    val REJECTED = TraceField.Check("Certificado, contexto y firma", false, "el núcleo rechazó el SDEN")

    /** Fallo de una respuesta del núcleo con forma no válida. */
    val MALFORMED = TraceField.Check("Respuesta del núcleo", false, "forma no válida")

    /** La primitiva de firma según el perfil del SDEN. */
    fun primitive(profile: Int): String = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> "ECDSA secp256k1 · SHA3-256 · DER"
        SignatureProfiles.RSA_PSS_3072 -> "RSASSA-PSS-3072 · SHA3-256 · sal 32 B"
        else -> "SDEN v1"
    }

    /** La referencia al estándar de la primitiva según el perfil; null si no se conoce. */
    fun standard(profile: Int): String? = when (profile) {
        SignatureProfiles.ECDSA_SECP256K1 -> "SEC 1 v2 §4.1"
        SignatureProfiles.RSA_PSS_3072 -> "RFC 8017 §8.1"
        else -> null
    }

    /**
     * Any role value other than 1, including unknown ones, is labelled as the lawyer.
     */
    fun roleLabel(role: Int): String = if (role == EndorsementRoles.CLIENT) "cliente" else "abogado"

    /** La firma cruda: sigue al contexto firmado tras 1 byte, o 2 con el perfil RSA-PSS. */
    fun signature(sden: ByteArray): ByteArray {
        // The signature starts after the 219-byte context plus 1 byte, or 2 bytes for profile 2.
        // That puts it at index 220 for profile 1 and 221 for profile 2, and everything up to the
        // end of the array is taken.
        val offset = (if (profile(sden) == SignatureProfiles.RSA_PSS_3072) 2 else 1) + CONTEXT_BYTES
        return sden.copyOfRange(offset, sden.size)
    }

    /** El commit que cierra el contexto firmado. */
    fun commit(sden: ByteArray): ByteArray = sden.copyOfRange(COMMIT_OFFSET, COMMIT_OFFSET + COMMIT_BYTES)

    /** Cronometra el firmado real y lo registra en la traza; si falla se traza el error y se repropaga. */
    fun sign(trace: CryptoTrace, endorse: () -> ByteArray): ByteArray {
        val t0 = System.nanoTime()
        // A failure is recorded with the generic SDEN v1 label because there is no SDEN to read a
        // profile from. getOrThrow then rethrows the same exception to the caller.
        val sden = runCatching(endorse)
            .onFailure { e ->
                trace.record(TraceFlow.FIRMA, SIGN_TITLE, "SDEN v1", null, TraceStatus.FAILED, elapsed(t0)) {
                    listOf(CryptoTrace.error(e))
                }
            }
            .getOrThrow()
        // With tracing off, a successful signing returns at once without parsing the SDEN.
        if (!trace.enabled.value) return sden
        val micros = elapsed(t0)
        val profile = profile(sden)
        trace.record(TraceFlow.FIRMA, SIGN_TITLE, primitive(profile), standard(profile), durationMicros = micros) {
            signedFields(sden, profile)
        }
        return sden
    }

    /** Los campos de un SDEN firmado; si no valida, solo se muestra el SDEN tal cual. */
    private fun signedFields(sden: ByteArray, profile: Int): List<TraceField> = runCatching {
        // validate is expected to throw on a malformed SDEN. Signature and commit are cut only
        // after it succeeds; otherwise just the raw bytes and a format note are shown.
        EndorsementResponses.validate(sden)
    }.fold(
        onSuccess = {
            val fields = mutableListOf<TraceField>(
                TraceField.Layout("Contexto firmado", CONTEXT_SEGMENTS),
                TraceField.Text("Etiqueta", SIGN_LABEL),
                TraceField.Text("Resumen", "SHA3-256(etiqueta ‖ contexto)"),
                TraceField.Text("Clave privada", "no sale del dispositivo"),
            )
            if (profile == SignatureProfiles.RSA_PSS_3072) fields += TraceField.Text("MGF1 y sal", "MGF1-SHA3-256 · ${PSS_SALT_BYTES} B")
            fields += TraceField.Bytes("Firma", signature(sden))
            fields += TraceField.Bytes("Commit", commit(sden))
            fields += TraceField.Bytes("SDEN", sden)
            fields
        },
        onFailure = {
            listOf(TraceField.Bytes("SDEN", sden), TraceField.Text("Formato", "SDEN no válido"))
        },
    )

    /** Registra la verificación del SDEN de un participante. Sin [check] se muestra [failure]. */
    fun verified(
        trace: CryptoTrace,
        item: AdmittedEndorsement,
        micros: Long,
        check: NativeEndorsementCheck?,
        failure: TraceField.Check = REJECTED,
    ) {
        if (!trace.enabled.value) return
        // The status is DONE only when the core returned a check and marked it consistent. A null
        // check gives FAILED plus the given failure row, which is REJECTED by default and can be
        // MALFORMED.
        trace.record(
            TraceFlow.FIRMA,
            "Verificar la firma del ${roleLabel(item.role)}",
            "X.509 · ${primitive(item.profile)}",
            listOfNotNull("RFC 5280 §6", standard(item.profile)).joinToString(" · "),
            if (check?.consistent == true) TraceStatus.DONE else TraceStatus.FAILED,
            micros,
        ) {
            buildList {
                add(TraceField.Bytes("SDEN", item.sden))
                if (check == null) add(failure) else addAll(nativeChecks(item.profile, check))
            }
        }
    }

    /** Los campos de la verificación hecha por el núcleo. */
    private fun nativeChecks(profile: Int, check: NativeEndorsementCheck): List<TraceField> {
        // Only certificate code 1 makes the certificate row pass. Codes 2 and 3 fail with their
        // own reason, and any other code is shown as an invalid core state.
        val crl = when (check.certificate) {
            SignerCertificates.VALID -> "vigente según la CRL"
            SignerCertificates.REVOKED -> "revocado según la CRL"
            SignerCertificates.OUTSIDE_VALIDITY -> "fuera de vigencia"
            else -> "estado no válido del núcleo"
        }
        return buildList {
            add(TraceField.Check("Cadena a la raíz", true, "raíz e intermedia de la CA"))
            add(TraceField.Check("Certificado", check.certificate == SignerCertificates.VALID, crl))
            add(TraceField.Check("Persona y dispositivo", true))
            add(TraceField.Check("signer_key_id", true, "SHA3-256 del SPKI"))
            add(TraceField.Check("Contexto de la versión", true, "H_manifest y SHA3 del SDEV"))
            add(TraceField.Check("Firma", true, primitive(profile)))
            // The row comparing the commit with the local opening appears only when the core
            // reports comparison code 1.
            if (check.comparison == 1) add(TraceField.Check("Commit = apertura local", true))
            add(TraceField.Check("Datos del servidor", check.consistent, "rol, perfil y commit"))
            add(TraceField.Bytes("Commit", check.commit))
        }
    }

    /** Compara los commits de las conformidades verificadas y registra si están las dos firmas. */
    fun compared(trace: CryptoTrace, checked: List<CheckedEndorsement>, status: EndorsementStatus) {
        // An empty list records nothing.
        if (checked.isEmpty()) return
        trace.record(
            TraceFlow.FIRMA,
            "Verificar las firmas",
            "SDEN v1 · commit",
        ) {
            buildList {
                val verified = checked.filter { it.verified }
                // Every verified item must carry a commit, since checkNotNull throws otherwise.
                verified.forEach { add(TraceField.Bytes("Commit ${roleLabel(it.item.role)}", checkNotNull(it.commit))) }
                // The commits are compared by content, and only when exactly two items verified.
                // With a single verified item, only its commit is listed.
                if (verified.size == 2) {
                    add(TraceField.Check("Commits iguales", verified[0].commit.contentEquals(verified[1].commit)))
                }
                // The detail shows the blocking problem in preference to the certificate notice,
                // or nothing when both are null.
                add(TraceField.Check("Firmado por ambas partes", status.completeVerified, status.problem ?: status.certificateNotice))
            }
        }
    }

    /**
     * An SDEN of 13 bytes or fewer gives profile 0. That maps to the generic label, no standard
     * and a 1-byte signature offset.
     */
    fun profile(sden: ByteArray): Int = if (PROFILE_OFFSET < sden.size) sden[PROFILE_OFFSET].toInt() else 0

    /** Microsegundos transcurridos desde [t0] (en nanosegundos). */
    fun elapsed(t0: Long): Long = (System.nanoTime() - t0) / 1_000
}

/*
 * Fixed sizes and offsets of the signed endorsement context, which EndorsementTrace uses to slice
 * an SDEN and label the trace.
 */
internal const val COMMIT_BYTES = 32
internal const val CONTEXT_BYTES = 219
/**
 * The commit closes the context: 219 − 32 = 187, so it spans bytes 187 to 218. This matches the
 * last segment below, and the segment sizes add up to 219.
 */
internal const val COMMIT_OFFSET = CONTEXT_BYTES - COMMIT_BYTES
/**
 * The profile byte sits at index 13, inside the 15-byte prefix segment.
 */
internal const val PROFILE_OFFSET = 13
internal const val PSS_SALT_BYTES = 32
internal const val SIGN_LABEL = "SDOC-ENDORSE-SIGN-v1"
internal const val SIGN_TITLE = "Firmar la conformidad"

/** La partición del contexto firmado. */
internal val CONTEXT_SEGMENTS = listOf(
    Segment("Prefijo", 15),
    Segment("Documento", 16),
    Segment("Versión", 8),
    Segment("H_manifest", 32),
    Segment("Reparto", 16),
    Segment("t", 1),
    Segment("N", 1),
    Segment("SHA3 del SDEV", 32),
    Segment("Persona", 16),
    Segment("Dispositivo", 16),
    Segment("signer_key_id", 32),
    Segment("Rol", 1),
    Segment("Intención", 1),
    Segment("Commit", 32),
)
