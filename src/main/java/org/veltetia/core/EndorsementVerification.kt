/*
 * Verifies each server-listed endorsement through the native cryptography core and folds the
 * results into a document status. check passes the profile identity and the endorsement's fields
 * to verifyEndorsement, validates the shape of the returned buffers, and yields a
 * CheckedEndorsement that carries either the commit or a problem message, zeroing returned buffers
 * on the failure paths. status maps the listing's required signers to per-signer info and relies
 * on complete and problem to decide whether signing and opening are allowed; certificateNotice
 * only adds a non-blocking notice.
 * withAlarm lets a caller overwrite a status that is already shown once a divergence is detected
 * later.
 */
package org.veltetia.core

/** Checks the server listing against the local core and builds the document status. */
class EndorsementVerification(
    private val config: ProfileConfig,
    private val identity: Long,
    private val cryptography: DocumentCryptography,
    private val trace: CryptoTrace = CryptoTrace.shared,
) {
    /**
     * Every outcome is returned as a CheckedEndorsement rather than thrown: a RuntimeException
     * from the core becomes a row with no commit, comparison 0 and a role-specific message, so one
     * bad signature does not stop the others from being checked.
     */
    fun check(
        version: NativeDocumentVersion,
        trust: NativeDocumentTrust,
        item: AdmittedEndorsement,
    ): CheckedEndorsement {
        // Taken before the core call so that each trace path, including the exception path,
        // reports the full elapsed time.
        val started = System.nanoTime()
        val checked = try {
            cryptography.verifyEndorsement(
                identity,
                version,
                trust,
                Encoding.hex(item.personId, 16),
                item.signingCertificate,
                item.sden,
            )
        } catch (e: RuntimeException) {
            val problem = "La firma de ${roleLabel(item.role)} no se pudo verificar en este dispositivo."
            EndorsementTrace.verified(trace, item, EndorsementTrace.elapsed(started), null)
            return CheckedEndorsement(item, null, 0, problem)
        }
        // The core must return a 32-byte commit and a 4-byte result of role, profile, comparison
        // and certificate code; any other shape, for example a 3-byte result, is traced as
        // MALFORMED and every buffer is wiped.
        if (checked.size != 2 || checked[0].size != 32 || checked[1].size != 4) {
            // Malformed core output: record it, then wipe every returned buffer.
            val elapsed = EndorsementTrace.elapsed(started)
            EndorsementTrace.verified(trace, item, elapsed, null, EndorsementTrace.MALFORMED)
            checked.forEach { it.fill(0) }
            return CheckedEndorsement(item, null, 0, "El núcleo devolvió una verificación inválida.")
        }
        val commit = checked[0]
        val output = checked[1]
        // Only 0 or 1 is accepted; 1 later means the signature matched this device's opening
        // (localMatch, complete, problem).
        val comparison = output[2].toInt()
        val certificate = output[3].toInt()
        // The core echoes role and profile; both must match the listed row, and
        // the returned commit must equal the one carried in the SDEN.
        val matched = output[0].toInt() == item.role &&
            output[1].toInt() == item.profile &&
            comparison in 0..1 &&
            SignerCertificates.valid(certificate) &&
            commit.contentEquals(EndorsementResponses.commit(item.sden))
        // The detailed check is only recorded when tracing is enabled.
        if (trace.enabled.value) {
            // Built only while tracing is enabled, so the detailed result costs nothing otherwise.
            val result = NativeEndorsementCheck(
                commit,
                comparison,
                certificate,
                matched,
            )
            EndorsementTrace.verified(
                trace,
                item,
                EndorsementTrace.elapsed(started),
                result,
            )
        }
        // On mismatch the commit is zeroed and dropped, but comparison is kept; the message is
        // what problem() reports first.
        if (!matched) {
            commit.fill(0)
            return CheckedEndorsement(item, null, comparison, "La firma de ${roleLabel(item.role)} no coincide con los datos del servidor.")
        }
        // The sharing mode read from the SDEN is what status compares against the mode the server
        // reports.
        val sharingMode = EndorsementResponses.sharingMode(item.sden)
        return CheckedEndorsement(item, commit, comparison, null, certificate, sharingMode)
    }

    /**
     * The status is derived only from the listing and rows already checked; it performs no
     * cryptography itself.
     */
    fun status(
        documentId: String,
        version: Long,
        listing: EndorsementListing,
        checked: List<CheckedEndorsement>,
        openedHere: Boolean,
        pendingHere: Boolean,
        divergence: Boolean = false,
    ): EndorsementStatus {
        val signers = listing.required.map { signer ->
            val signature = checked.firstOrNull { it.item.personId == signer.personId }
            // The first checked row with the signer's personId is used, and it counts as valid
            // only if it is verified and its role equals the required role.
            val valid = signature?.verified == true && signature.item.role == signer.role
            EndorsementSignerInfo(
                personId = signer.personId,
                role = EndorsementRoles.name(signer.role),
                signed = signature != null,
                verified = valid,
                signatureProfile = signature?.item?.profile ?: signer.signatureProfile,
                deviceId = signature?.item?.deviceId,
                serverTime = signature?.item?.serverTime,
                matchesLocal = if (signature?.comparison == 1) true else null,
                displayName = signature?.item?.displayName ?: signer.displayName,
                certificateStatus = if (valid) signature.certificate else null,
            )
        }
        // The mode shown is the one covered by the verified signatures; a
        // disagreement with the mode the server reports is flagged.
        val signedModes = checked
            .filter { it.verified }
            .mapNotNull { it.sharingMode }
            .distinct()
        // Example: signed modes [1] against listing mode 2 gives a mismatch and shows mode 1; two
        // distinct signed modes make singleOrNull null, so the listing mode is shown and the
        // mismatch flag is still set.
        val modeMismatch = signedModes.any { it != listing.sharingMode }
        val sharingMode = signedModes.singleOrNull() ?: listing.sharingMode
        val ownerIsRequired = listing.required.any { it.personId == config.personId }
        val ownerIsDeclared = checked.any { it.item.personId == config.personId }
        // The certificate notice is computed only for complete, non-diverged versions, so both
        // rows it sees are verified.
        val complete = complete(listing, checked, openedHere) && !modeMismatch
        val notice = if (complete && !divergence) certificateNotice(checked) else null
        // Priority: divergence, then mode mismatch, then the first per-signature or listing
        // problem.
        val problem = when {
            divergence -> DIVERGENCE_PROBLEM
            modeMismatch -> MODE_MISMATCH_PROBLEM
            else -> problem(listing, checked, openedHere)
        }
        // A certificate notice does not block: both signatures stay complete and verified.
        val completeVerified = complete && !divergence
        // Signing is offered only to an owner who is a required signer, has no declared signature,
        // opened here, and has nothing pending.
        val canSign = openedHere && ownerIsRequired && !ownerIsDeclared && !pendingHere && !divergence
        return EndorsementStatus(
            documentId,
            version,
            sharingMode,
            signers,
            completeVerified,
            canSign,
            problem,
            notice,
            divergence,
            modeMismatch,
        )
    }

    // Lists every signature whose certificate is not valid (2 = revoked, otherwise expired).
    private fun certificateNotice(checked: List<CheckedEndorsement>): String? {
        // Code 1 means a valid certificate; each other code adds a part, joined with " y " when
        // both signers are affected.
        val affected = checked.filter { it.certificate != SignerCertificates.VALID }
        if (affected.isEmpty()) return null
        val parts = affected.joinToString(" y ") { signature ->
            val condition = if (signature.certificate == SignerCertificates.REVOKED) {
                "revocado"
            } else {
                "vencido"
            }
            "certificado ${partLabel(signature.item.role)} $condition"
        }
        return "Firmas válidas; $parts a la fecha de consulta."
    }

    /**
     * Completeness requires exactly one client (role 1) and one lawyer (role 2), exactly two
     * checked rows that match them by person and role, both verified, and equal commits.
     */
    private fun complete(
        listing: EndorsementListing,
        checked: List<CheckedEndorsement>,
        openedHere: Boolean,
    ): Boolean {
        val client = listing.required.filter { it.role == EndorsementRoles.CLIENT }
        val lawyer = listing.required.filter { it.role == EndorsementRoles.LAWYER }
        if (listing.required.size != 2 || client.size != 1 || lawyer.size != 1) return false
        if (checked.size != 2) return false
        val clientSignature = checked.filter {
            it.item.personId == client.single().personId && it.item.role == EndorsementRoles.CLIENT
        }.singleOrNull() ?: return false
        val lawyerSignature = checked.filter {
            it.item.personId == lawyer.single().personId && it.item.role == EndorsementRoles.LAWYER
        }.singleOrNull() ?: return false
        val clientCommit = clientSignature.commit ?: return false
        val lawyerCommit = lawyerSignature.commit ?: return false
        if (!clientSignature.verified || !lawyerSignature.verified) return false
        if (!clientCommit.contentEquals(lawyerCommit)) return false
        // A device that did not open the version has no opening to compare against, so only the
        // opening device requires comparison 1 on both signatures.
        if (!openedHere) return true
        return clientSignature.comparison == 1 &&
            lawyerSignature.comparison == 1
    }

    private fun problem(
        listing: EndorsementListing,
        checked: List<CheckedEndorsement>,
        openedHere: Boolean,
    ): String? {
        // The first per-row problem, in list order, takes precedence over the listing-level checks
        // below.
        checked.firstNotNullOfOrNull { it.problem }?.let { return it }
        val required = listing.required.map { it.personId }.toSet()
        if (checked.any { it.item.personId !in required }) {
            return "El servidor lista una firma de una persona que no es firmante requerida."
        }
        if (checked.any { signature ->
                listing.required.none {
                    it.personId == signature.item.personId && it.role == signature.item.role
                }
            }
        ) {
            return "Una firma no tiene el papel que le corresponde en esta versión."
        }
        val commits = checked.mapNotNull { it.commit }
        // The commits are compared only when exactly two survived verification.
        if (commits.size == 2 && !commits[0].contentEquals(commits[1])) {
            return "Las firmas no corresponden al mismo contenido."
        }
        // Applies only when this device opened the version; a comparison of 0 means the core could
        // not match the signature against that opening.
        if (openedHere && checked.any { it.comparison != 1 }) {
            return "No se pudo comparar una firma con la apertura de este dispositivo."
        }
        // Checked last, so a listing with no required signers and no checked rows reaches this
        // message.
        if (listing.required.isEmpty()) return "Esta versión no tiene firmantes requeridos."
        return null
    }

    private fun roleLabel(role: Int): String =
        if (role == EndorsementRoles.CLIENT) "el cliente" else "el abogado responsable"

    private fun partLabel(role: Int): String =
        if (role == EndorsementRoles.CLIENT) "del cliente" else "del abogado responsable"

    companion object {
        const val DIVERGENCE_PROBLEM =
            "Alarma: las partes abrieron contenidos distintos bajo esta versión (el servidor rechazó la firma por commit distinto). " +
                "La versión no se puede completar; exporte la evidencia y publique una versión nueva."

        const val MODE_MISMATCH_PROBLEM =
            "Alarma: el servidor informa un modo de reparto distinto del que firmaron las partes. " +
                "Se muestra el modo firmado; la versión no cuenta como firmada por ambas partes."

        /**
         * Marks a shown status for the pending entry's document and version as
         * diverged; any other status is returned unchanged.
         */
        internal fun withAlarm(shown: EndorsementStatus?, entry: PendingEndorsement): EndorsementStatus? {
            // Only a status for the same document and version is changed; null or any other status
            // passes through as is.
            if (shown == null || shown.documentId != entry.documentId || shown.version != entry.version) return shown
            return shown.copy(
                completeVerified = false,
                canSign = false,
                problem = DIVERGENCE_PROBLEM,
                certificateNotice = null,
                divergence = true,
            )
        }
    }
}
