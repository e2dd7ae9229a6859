/*
 * Turns core catalog rows into pending-approval card labels and glyphs, and holds no state of its
 * own. Person name and kind look up the pending row whose id equals the candidate id, so a stamped
 * value wins over the catalog. Only when that row or its field is missing do they fall back to
 * HeaderLabels or the people list, and with duplicate ids the first row wins. Signing hashes are
 * fingerprinted through SigningFingerprint, and receiving keys through hex plus DocumentLabels.
 */
package org.veltetia.android

import androidx.compose.ui.graphics.vector.ImageVector
import org.veltetia.core.Encoding
import org.veltetia.core.EnrollmentCandidate
import org.veltetia.core.PendingEnrollment
import org.veltetia.core.PersonEntry
import org.veltetia.core.SigningFingerprint

// Presentation derivation for the pending-approval list: pure functions of
// core catalog data.
object ApprovalLabels {
    // Presentation name for a pending approval card: the stamped personName of
    // its pending row, else the HeaderLabels name for the candidate's person.
    fun person(
        candidate: EnrollmentCandidate,
        approvals: List<PendingEnrollment>,
        me: PersonEntry?,
        people: List<PersonEntry>,
    ): String =
        approvals.firstOrNull { it.id == candidate.id }?.personName
            ?: HeaderLabels.name(candidate.personId, me, people)

    // Person kind for a candidate: the pending row's stamped kind, else the
    // catalog `people` kind, else null.
    fun kind(
        candidate: EnrollmentCandidate,
        approvals: List<PendingEnrollment>,
        people: List<PersonEntry>,
    ): String? =
        approvals.firstOrNull { it.id == candidate.id }?.personKind
            ?: people.firstOrNull { it.personId == candidate.personId }?.kind

    // The first pending row for one personId, or null.
    fun pendingOf(personId: String, approvals: List<PendingEnrollment>): PendingEnrollment? =
        approvals.firstOrNull { it.personId == personId }

    // Leading class glyph for a pending card: `desktop` gets the computer glyph,
    // every other class the generic device glyph.
    fun classIcon(deviceClass: String): ImageVector =
        if (deviceClass == "desktop") SdocIcons.computer else SdocIcons.device

    // Leading person-kind glyph: `lawyer` gets the shield; every other kind,
    // including null, keeps the generic person glyph.
    fun kindIcon(kind: String?): ImageVector =
        if (kind == "lawyer") SdocIcons.shield else SdocIcons.person

    // Short fingerprint of a signing-key hash.
    fun fingerprint(signingKeyHash: String): String =
        SigningFingerprint.short(signingKeyHash)

    // Fingerprint of the stamped receivingPublicKey (base64), rendered as hex.
    // Empty when the key does not decode to a 32-byte X25519 key.
    fun receivingFingerprint(receivingPublicKey: String): String {
        // Malformed base64 makes decoding throw IllegalArgumentException, which is caught so the
        // card shows an empty fingerprint instead of failing.
        val bytes = try {
            Encoding.base64(receivingPublicKey, X25519_BYTES)
        } catch (e: IllegalArgumentException) {
            return ""
        }
        // The length check also turns a result of any other size, say 31 bytes, into an empty
        // string, so only full 32-byte keys get hex-encoded and fingerprinted.
        return if (bytes.size == X25519_BYTES) DocumentLabels.fingerprint(Encoding.hex(bytes)) else ""
    }

    /**
     * An X25519 public key is 32 bytes.
     */
    private const val X25519_BYTES = 32
}
