/*
 * Builds the named files of an evidence unit for one document version's endorsements. Callers
 * first supply the trust snapshot, the checked endorsements, the salt and the content, and
 * optionally a divergent endorsement; files() then fails unless all required inputs are set.
 * files() recomputes the salted commitment over the content and throws before emitting anything if
 * it does not match. The returned map holds the same arrays as this object's fields and the loaded
 * version, without copies. Because wipe() zeroes those arrays, call it only after the output has
 * been written.
 */
package org.veltetia.core

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject

/**
 * files() accepts only a salt of exactly this length; any other size makes its require throw
 * IllegalArgumentException.
 */
private const val SALT_BYTES = 32

/**
 * Line width of the base64 body in every PEM file produced by pem().
 */
private const val PEM_LINE_CHARS = 64

private val EVIDENCE_JSON = Json { prettyPrint = true }

/**
 * Export of a version's endorsements as an evidence unit, built client-side.
 *
 * Collected incrementally; [files] assembles the entries after re-hashing the
 * content against the verified endorsements' commitments (or, when a
 * [divergent] endorsement is set, against that endorsement's commitment).
 *
 * Included: the envelope, the content (`.sdcf`), the salt as hex in
 * `salt.hex`, every included endorsement (`.sden`) with its signer's
 * certificate (`signer-<device>.pem`), the author's certificate, the chain
 * (`ca-chain.pem`: root + issuer certificates + CRL) and `evidence.json`: who
 * signed which role, the signature profiles and the server registration time
 * when present, labeled as not signed.
 */
class EndorsementEvidence(
    private val documentId: String,
    private val version: Long,
    private val loaded: NativeDocumentVersion,
) {
    /**
     * Every added endorsement is kept, whether or not it verified; files() decides which ones
     * appear in the output.
     */
    private val signatures = mutableListOf<CheckedEndorsement>()
    private var content: ByteArray? = null
    private var salt: ByteArray? = null
    /**
     * Holds the hex text produced by hexLine so that wipe() can zero it too.
     */
    private var saltText: ByteArray? = null
    private var trust: NativeDocumentTrust? = null
    private var divergent: AdmittedEndorsement? = null

    val divergence: Boolean get() = divergent != null

    fun trust(snapshot: NativeDocumentTrust) {
        trust = snapshot
    }

    fun add(signature: CheckedEndorsement) {
        signatures += signature
    }

    /**
     * Endorsement exported in place of the same person's entry; the content
     * is then checked against this endorsement's commitment.
     */
    fun divergent(item: AdmittedEndorsement) {
        divergent = item
    }

    fun salt(bytes: ByteArray) {
        salt = bytes
    }

    fun content(sdcf: ByteArray) {
        content = sdcf
    }

    fun files(): Map<String, ByteArray> {
        // Copied into a local so the value stays fixed and smart-casts inside files().
        val divergentEndorsement = divergent
        val verified = signatures.filter(CheckedEndorsement::verified)
        val included =
            if (divergentEndorsement == null) {
                verified.map(CheckedEndorsement::item)
            } else {
                // The verified entries, minus the divergent person's, with the divergent one
                // appended; for persons A and B with B divergent, the result is A's entry plus the
                // divergent B.
                verified.map(CheckedEndorsement::item)
                    .filterNot { it.personId == divergentEndorsement.personId } + divergentEndorsement
            }
        if (included.isEmpty()) {
            throw ClientProblem("No hay firmas verificadas que exportar.")
        }
        // Each requireNotNull throws IllegalArgumentException if the matching setter was never
        // called.
        val salt = requireNotNull(salt)
        val content = requireNotNull(content)
        val trust = requireNotNull(trust)
        require(salt.size == SALT_BYTES)
        val commit = commit(salt, content)
        try {
            // Without divergence every verified endorsement must carry a
            // commitment equal to this content's; with divergence the content
            // must match the divergent endorsement's commitment.
            val authenticated =
                if (divergentEndorsement == null) {
                    // An endorsement with a null commitment counts as a mismatch, because `null ==
                    // true` is false.
                    verified.all { it.commit?.contentEquals(commit) == true }
                } else {
                    EndorsementResponses.commit(divergentEndorsement.sden).contentEquals(commit)
                }
            if (!authenticated) {
                throw ClientProblem(
                    "El contenido abierto no coincide con las firmas; no se exportó la evidencia.",
                )
            }
        } finally {
            // The computed commitment is zeroed whether the check passes or throws.
            commit.fill(0)
        }
        // A linked map keeps insertion order, and that order becomes the "files" array in
        // evidence.json.
        val out = linkedMapOf<String, ByteArray>()
        out["content.sdcf"] = content
        out["salt.hex"] = hexLine(salt)
        out["envelope.sdev"] = loaded.envelope
        for (item in included) {
            out["endorsement-${item.personId}.sden"] = item.sden
            // Keyed by device, so two endorsements from one device share a single certificate
            // entry, and the later one overwrites it.
            out["signer-${item.deviceId}.pem"] =
                pem("CERTIFICATE", item.signingCertificate)
        }
        val author = EnvelopeSignatures.parse(loaded.envelope).senderDeviceId
        val authorCertificate = pem("CERTIFICATE", loaded.signingCertificate)
        // If an endorser already wrote signer-D.pem for the author's device D with different
        // bytes, the author's file becomes signer-D-author.pem; with identical bytes the same name
        // is reused.
        val authorFile =
            "signer-$author.pem".let {
                out[it]?.let { existing ->
                    if (!existing.contentEquals(authorCertificate)) "signer-$author-author.pem" else it
                } ?: it
            }
        out[authorFile] = authorCertificate
        out["ca-chain.pem"] =
            (pem("CERTIFICATE", trust.root) + pem("CERTIFICATE", trust.issuer) +
                pem("X509 CRL", trust.crl))
        // The key snapshot is taken before evidence.json is inserted, so the manifest does not
        // list itself.
        out["evidence.json"] = json(included, author, authorFile, out.keys.toList())
        return out
    }

    /**
     * This also zeroes arrays returned by files() and the loaded envelope, so any earlier output
     * becomes zeros.
     */
    fun wipe() {
        salt?.fill(0)
        saltText?.fill(0)
        content?.fill(0)
        loaded.envelope.fill(0)
        trust?.crl?.fill(0)
        signatures.forEach { it.commit?.fill(0) }
        divergent?.sden?.fill(0)
    }

    private fun json(
        included: List<AdmittedEndorsement>,
        authorDevice: String,
        authorFile: String,
        names: List<String>,
    ): ByteArray {
        val root =
            buildJsonObject {
                put("format", "SDOC-ENDORSEMENT-EVIDENCE-v1")
                put("document_id", documentId)
                put("version", version)
                // The flag is written only when true and is absent otherwise.
                if (divergent != null) put("content_divergence", true)
                putJsonArray("files") { names.forEach { add(JsonPrimitive(it)) } }
                putJsonObject("author") {
                    put("device_id", authorDevice)
                    put("certificate", authorFile)
                }
                putJsonArray("endorsements") {
                    included.forEach {
                        addJsonObject {
                            put("person_id", it.personId)
                            put("device_id", it.deviceId)
                            put("role", EndorsementRoles.name(it.role))
                            // The signature profile this endorsement used.
                            put("signature_profile", it.profile)
                            put("endorsement", "endorsement-${it.personId}.sden")
                            put("certificate", "signer-${it.deviceId}.pem")
                            // A server time of zero or less is left out entirely.
                            if (it.serverTime > 0) {
                                putJsonObject("server_time") {
                                    put("value", it.serverTime)
                                    put("label", "Hora de registro del servidor")
                                    put("signed", false)
                                }
                            }
                        }
                    }
                }
            }
        // A trailing newline is appended after the pretty-printed JSON before UTF-8 encoding.
        return (EVIDENCE_JSON.encodeToString(JsonObject.serializer(), root) + "\n").encodeToByteArray()
    }

    private fun hexLine(bytes: ByteArray): ByteArray {
        // Two lowercase hex digits per byte plus a final newline, so a 32-byte salt gives 65
        // bytes.
        val out = ByteArray(bytes.size * 2 + 1)
        bytes.forEachIndexed { i, byte ->
            val value = byte.toInt() and 0xff
            out[i * 2] = "0123456789abcdef"[value ushr 4].code.toByte()
            out[i * 2 + 1] = "0123456789abcdef"[value and 0x0f].code.toByte()
        }
        out[out.size - 1] = '\n'.code.toByte()
        saltText = out
        return out
    }

    companion object {
        /** SHA3 commitment over the label, a zero byte, the salt and the content. */
        fun commit(salt: ByteArray, sdcf: ByteArray): ByteArray =
            EnvelopeSignatures.sha3(
                COMMIT_LABEL.encodeToByteArray(), byteArrayOf(0), salt, sdcf,
            )

        /** PEM framing over the DER bytes: 64-column base64, LF lines. */
        fun pem(label: String, der: ByteArray): ByteArray =
            (
                buildString {
                    append("-----BEGIN ").append(label).append("-----\n")
                    // The MIME encoder breaks lines every 64 characters with LF and adds no
                    // trailing separator, which is why the END line starts with a newline.
                    Base64.getMimeEncoder(PEM_LINE_CHARS, byteArrayOf('\n'.code.toByte()))
                        .encodeToString(der)
                        .let(::append)
                    append("\n-----END ").append(label).append("-----\n")
                }
            ).encodeToByteArray()
    }
}
