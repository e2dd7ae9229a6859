/*
 * Turns core case, document and endorsement data into the strings, icons and status kinds the
 * screens show. The sharing mode "direct" selects direct wording, and any other value selects
 * joint wording. Endorsement data flows from signerChips, which grades each signer, through
 * alarmCauses into badge, which reduces a whole status to one labelled tone.
 */
package org.veltetia.android

import androidx.compose.ui.graphics.vector.ImageVector
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.veltetia.core.CaseItem
import org.veltetia.core.DocumentItem
import org.veltetia.core.EndorsementRoles
import org.veltetia.core.EndorsementSignerInfo
import org.veltetia.core.EndorsementStatus
import org.veltetia.core.SignerCertificates

/**
 * Display labels (in Spanish) for identifiers, cases, documents and
 * endorsement status.
 */
object DocumentLabels {
    /**
     * One cut-off for shortId and the document fallback, so both keep the same id prefix.
     */
    private const val SHORT_ID_CHARS = 8

    /**
     * Ids of up to 8 characters come back unchanged; a 12-character id keeps its first 8 and gains
     * an ellipsis.
     */
    fun shortId(id: String): String = if (id.length <= SHORT_ID_CHARS) id else id.take(SHORT_ID_CHARS) + "…"

    /** "name (short id)", or just the short id when there is no name. */
    fun served(
        personId: String,
        displayName: String?,
    ): String = if (displayName.isNullOrBlank()) shortId(personId) else "$displayName (${shortId(personId)})"

    /**
     * withZone is required because an Instant has no day or hour fields without a zone, and
     * formatting would fail.
     */
    fun date(
        epochSeconds: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = dateFormat.withZone(zone).format(Instant.ofEpochSecond(epochSeconds))

    /** Registration time recorded by the server, shown in [zone]. */
    fun serverTime(
        epochSeconds: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String = "Hora de registro del servidor: ${date(epochSeconds, zone)}"

    /** Icon shown next to a status label; null means no icon for this status kind. */
    fun signatureIcon(kind: StatusKind): ImageVector? = if (kind == StatusKind.VERIFIED) SdocIcons.verifiedFilled else null

    /** "Directo", or "Cliente + N de M abogados" as a fraction. */
    fun caseMode(case: CaseItem): String =
        if (case.sharingMode == "direct") {
            "Directo"
        } else {
            "Cliente + ${case.threshold} de ${case.lawyerPersonIds.size} abogados"
        }

    /**
     * Any mode other than "direct" counts as joint, so the action requests opening rather than
     * opening.
     */
    fun openAction(case: CaseItem): String = if (case.sharingMode == "direct") "Abrir" else "Solicitar apertura"

    fun openIcon(case: CaseItem): ImageVector = if (case.sharingMode == "direct") SdocIcons.lockOpen else SdocIcons.key

    /**
     * `Documento N`, N being the 1-based position of the document in
     * [documents]; falls back to `Documento <first 8 characters of the id>`
     * when the document is not in the list.
     */
    fun document(
        documentId: String,
        documents: List<DocumentItem>,
    ): String {
        // indexOfFirst gives -1 when the id is absent, hence the fallback; a found index is
        // zero-based, so index 2 reads "Documento 3".
        val index = documents.indexOfFirst { it.id == documentId }
        return if (index < 0) "Documento ${documentId.take(SHORT_ID_CHARS)}" else "Documento ${index + 1}"
    }

    /**
     * "<case code> · Documento N · vX"; the case code is left out when the
     * document or its case is unknown.
     */
    fun version(
        documentId: String,
        version: Long,
        documents: List<DocumentItem>,
        cases: List<CaseItem>,
    ): String {
        val item = documents.find { it.id == documentId }
        // When no case is found, listOfNotNull drops the code, e.g. "Documento 2 · v3".
        val case = cases.find { it.id == item?.caseId }
        return listOfNotNull(case?.code, document(documentId, documents), "v$version").joinToString(" · ")
    }

    /** First 16 hex digits, upper-cased, in groups of four; shorter input is only upper-cased. */
    fun fingerprint(hex: String): String =
        if (hex.length < 16) {
            hex.uppercase()
        } else {
            // "a1b2c3d4e5f60718ff" becomes A1B2·C3D4·E5F6·0718; digits past the sixteenth are
            // dropped.
            hex.take(16).uppercase().chunked(4).joinToString("·")
        }

    /**
     * Binary units; KB rounds half up by adding 512 first, so 1536 bytes give 2 KB, and
     * Locale.ROOT keeps the MB decimal point a dot.
     */
    fun size(bytes: Long): String =
        when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${(bytes + 512) / 1024} KB"
            else -> String.format(Locale.ROOT, "%.1f MB", bytes / (1024.0 * 1024))
        }

    /** Label for a version's own delivery mode. */
    fun versionMode(sharingMode: String): String =
        if (sharingMode == "direct") "Directo" else "Conjunto"

    /**
     * The when is exhaustive over BadgeTone, so a new tone must be mapped before this compiles.
     */
    fun kind(tone: BadgeTone): StatusKind =
        when (tone) {
            BadgeTone.ALARM -> StatusKind.ALARM
            BadgeTone.SIGNED -> StatusKind.VERIFIED
            BadgeTone.NOTICE -> StatusKind.NOTICE
            BadgeTone.PENDING -> StatusKind.PENDING
        }

    /**
     * Status chips for one signer, derived from its signature verification,
     * content match and certificate status (2 = revoked, 3 = expired).
     */
    fun signerChips(signer: EndorsementSignerInfo): List<Pair<String, StatusKind>> =
        if (!signer.signed) listOf("Pendiente" to StatusKind.PENDING) else if (!signer.verified) {
            // Failed verification stops here, so content and certificate chips appear only for
            // verified signatures.
            listOf("No verificada" to StatusKind.FAILED)
        } else {
            buildList {
                // matchesLocal is compared with false, so a null match still reads "Verificada".
                add(
                    if (signer.matchesLocal == false) {
                        "Contenido distinto" to StatusKind.WARNING
                    } else {
                        "Verificada" to StatusKind.VERIFIED
                    },
                )
                when (signer.certificateStatus) {
                    SignerCertificates.REVOKED -> add("Certificado revocado" to StatusKind.FAILED)
                    SignerCertificates.OUTSIDE_VALIDITY -> add("Certificado vencido" to StatusKind.FAILED)
                    else -> Unit
                }
            }
        }

    /**
     * Matches the names EndorsementRoles gives for codes 1 and 2; any other role string is shown
     * as is.
     */
    fun role(role: String): String =
        when (role) {
            EndorsementRoles.name(EndorsementRoles.CLIENT) -> "Cliente"
            EndorsementRoles.name(EndorsementRoles.LAWYER) -> "Abogado responsable"
            else -> role
        }

    /**
     * Badge for the consent list, derived from [EndorsementStatus] only:
     * alarm on content divergence or mode mismatch, signed when fully
     * verified without a certificate notice, the notice itself when there is
     * one, otherwise pending with the count of verified signatures.
     */
    internal fun badge(status: EndorsementStatus): EndorsementBadge {
        // Only signed and verified signers count toward the pending fraction; the total counts
        // every signer.
        val signersSigned = status.signers.count { it.signed && it.verified }
        val signersTotal = status.signers.size
        // Order matters: alarms win over completion, and a certificate notice turns a complete
        // verification into a notice badge.
        return when {
            // singleOrNull names the cause only when there is exactly one; none or several fall
            // back to the generic label.
            status.divergence || status.modeMismatch ->
                EndorsementBadge(
                    text = alarmCauses(status).singleOrNull() ?: "Verificación fallida",
                    tone = BadgeTone.ALARM,
                )
            status.completeVerified && status.certificateNotice == null ->
                EndorsementBadge(
                    text = "$signersTotal/$signersTotal",
                    tone = BadgeTone.SIGNED,
                    description = "Firmado por ambas partes",
                )
            status.certificateNotice != null ->
                EndorsementBadge(text = checkNotNull(status.certificateNotice), tone = BadgeTone.NOTICE)
            else -> EndorsementBadge(text = "Pendiente de firmas $signersSigned/$signersTotal", tone = BadgeTone.PENDING)
        }
    }

    /**
     * What makes the verification fail: divergence and mode contradiction
     * first, then the FAILED / WARNING / ALARM chips of every signer. The
     * per-signer "Contenido distinto" chip is skipped when divergence is
     * already listed.
     */
    private fun alarmCauses(status: EndorsementStatus): List<String> {
        val causes = mutableListOf<String>()
        if (status.divergence) causes += "Contenidos distintos"
        if (status.modeMismatch) causes += "Modo de reparto contradictorio"
        status.signers.forEach { signer ->
            signerChips(signer).forEach { (label, kind) ->
                val coveredByDivergence = status.divergence && label == "Contenido distinto"
                if ((kind == StatusKind.FAILED || kind == StatusKind.WARNING ||
                        kind == StatusKind.ALARM) && !coveredByDivergence
                ) {
                    causes += label
                }
            }
        }
        // distinct merges repeats, so two revoked certificates give one cause, which badge can
        // then show alone.
        return causes.distinct()
    }
}

/*
 * Shared 24-hour, day-first pattern that DocumentLabels.date formats with.
 */
internal val dateFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")
