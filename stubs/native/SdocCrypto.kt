/*
 * Stand-in for the maker's native library sdoc_client_jni (see sdoc_client_jni.c): the
 * cryptographic primitives that SdocClient builds on, over the JDK and BouncyCastle. SHA3-256,
 * HKDF-SHA256, AES-256-GCM, HPKE base mode with DHKEM(X25519, HKDF-SHA256), HKDF-SHA256 and
 * AES-256-GCM, the two signing profiles (1 = ECDSA secp256k1 with SHA3-256, DER, low-S;
 * 2 = RSASSA-PSS-3072 with SHA3-256, MGF1-SHA3-256, salt 32), Shamir sharing over GF(2^8), and the
 * X.509 chain, certificate and CRL checks against the CA stand-in's Ed25519 authorities.
 */
package org.veltetia.nativestub

import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.ASN1Sequence
import org.bouncycastle.asn1.DERSequence
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x500.style.BCStyle
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.cert.X509CRLHolder
import org.bouncycastle.cert.X509CertificateHolder
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal val BC = BouncyCastleProvider()
internal val RANDOM = SecureRandom()
private val SECP256K1 = ECNamedCurveTable.getParameterSpec("secp256k1")
private val PSS = PSSParameterSpec("SHA3-256", "MGF1", MGF1ParameterSpec("SHA3-256"), 32, 1)

/** Every failure is a RuntimeException, since the callers catch only those. */
internal fun fail(message: String): Nothing = throw SecurityException(message)
internal fun ensure(condition: Boolean, message: String) { if (!condition) fail(message) }

internal fun cat(vararg parts: ByteArray): ByteArray {
    val out = ByteArray(parts.sumOf { it.size })
    var at = 0
    for (part in parts) { part.copyInto(out, at); at += part.size }
    return out
}
internal fun u64(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()
internal fun u16(value: Int): ByteArray = byteArrayOf((value ushr 8).toByte(), value.toByte())
internal fun ByteArray.part(from: Int, length: Int): ByteArray = copyOfRange(from, from + length)
internal fun ByteArray.u8(at: Int): Int = this[at].toInt() and 0xFF
internal fun ByteArray.u16At(at: Int): Int = (u8(at) shl 8) or u8(at + 1)
internal fun ByteArray.longAt(at: Int): Long = ByteBuffer.wrap(this).getLong(at)
internal fun ByteArray.same(at: Int, other: ByteArray): Boolean =
    at + other.size <= size && MessageDigest.isEqual(part(at, other.size), other)
internal fun random(size: Int): ByteArray = ByteArray(size).also(RANDOM::nextBytes)
internal fun label(text: String): ByteArray = text.encodeToByteArray()
internal fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }

internal fun sha3(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA3-256").run { parts.forEach(::update); digest() }

internal fun hkdf(ikm: ByteArray, salt: ByteArray?, info: ByteArray, size: Int = 32): ByteArray =
    ByteArray(size).also {
        HKDFBytesGenerator(SHA256Digest()).run { init(HKDFParameters(ikm, salt, info)); generateBytes(it, 0, size) }
    }

/** AES-256-GCM; the result is ciphertext ‖ tag (16). */
internal fun gcm(encrypt: Boolean, key: ByteArray, nonce: ByteArray, aad: ByteArray, input: ByteArray): ByteArray =
    try {
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(if (encrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            doFinal(input)
        }
    } catch (e: java.security.GeneralSecurityException) {
        fail("Los datos cifrados no son auténticos.")
    }

/** X25519 key pair as (private 32, public 32). */
internal fun x25519(): Pair<ByteArray, ByteArray> =
    X25519PrivateKeyParameters(RANDOM).let { it.encoded to it.generatePublicKey().encoded }
internal fun x25519Public(private: ByteArray): ByteArray {
    ensure(private.size == 32, "Clave de recepción no válida.")
    return X25519PrivateKeyParameters(private).generatePublicKey().encoded
}

private fun hpke() = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM256)

/** HPKE base seal to a 32-byte X25519 key: returns (enc 32, ciphertext ‖ tag). */
internal fun hpkeSeal(recipient: ByteArray, info: ByteArray, aad: ByteArray, plaintext: ByteArray): Pair<ByteArray, ByteArray> {
    ensure(recipient.size == 32, "Clave de recepción no válida.")
    val suite = hpke()
    val out = suite.seal(suite.deserializePublicKey(recipient), info, aad, plaintext, null, null, null)
    return out[1] to out[0]
}

internal fun hpkeOpen(private: ByteArray, public: ByteArray, enc: ByteArray, info: ByteArray, aad: ByteArray, ciphertext: ByteArray): ByteArray =
    try {
        val suite = hpke()
        suite.open(enc, suite.deserializePrivateKey(private, public), info, aad, ciphertext, null, null, null)
    } catch (e: Exception) {
        fail("No se pudo descifrar la parte de clave.")
    }

/** The profile of a signing SubjectPublicKeyInfo: 1 for id-ecPublicKey (secp256k1), 2 for rsaEncryption. */
internal fun spkiProfile(spki: ByteArray): Int = try {
    when (SubjectPublicKeyInfo.getInstance(spki).algorithm.algorithm) {
        X9ObjectIdentifiers.id_ecPublicKey -> 1
        PKCSObjectIdentifiers.rsaEncryption -> 2
        else -> 0
    }
} catch (e: Exception) { 0 }

internal fun sign(profile: Int, key: PrivateKey, message: ByteArray): ByteArray =
    if (profile == 1) {
        val der = Signature.getInstance("SHA3-256withECDSA", BC).run { initSign(key); update(message); sign() }
        val rs = ASN1Sequence.getInstance(der)
        val r = ASN1Integer.getInstance(rs.getObjectAt(0)).value
        var s = ASN1Integer.getInstance(rs.getObjectAt(1)).value
        if (s > SECP256K1.n.shiftRight(1)) s = SECP256K1.n - s
        DERSequence(arrayOf(ASN1Integer(r), ASN1Integer(s))).encoded
    } else {
        Signature.getInstance("SHA3-256withRSAandMGF1", BC).run {
            setParameter(PSS); initSign(key); update(message); sign()
        }
    }

internal fun verify(spki: ByteArray, message: ByteArray, signature: ByteArray): Boolean = try {
    when (spkiProfile(spki)) {
        1 -> Signature.getInstance("SHA3-256withECDSA", BC).run {
            initVerify(KeyFactory.getInstance("EC", BC).generatePublic(X509EncodedKeySpec(spki)))
            update(message); verify(signature)
        }
        2 -> signature.size == 384 && Signature.getInstance("SHA3-256withRSAandMGF1", BC).run {
            setParameter(PSS)
            initVerify(KeyFactory.getInstance("RSA", BC).generatePublic(X509EncodedKeySpec(spki)))
            update(message); verify(signature)
        }
        else -> false
    }
} catch (e: Exception) { false }

/** The signature field of every SDOC wire: u8 length (profile 1) or u16 length (profile 2), then the signature. */
internal fun signatureField(profile: Int, signature: ByteArray): ByteArray =
    if (profile == 1) cat(byteArrayOf(signature.size.toByte()), signature) else cat(u16(signature.size), signature)

/** Reads the signature field at start, which must end the wire. */
internal fun signatureAt(wire: ByteArray, start: Int, profile: Int): ByteArray {
    ensure(start < wire.size, "Firma ausente.")
    val (field, length) = if (profile == 1) 1 to wire.u8(start) else 2 to (if (start + 1 < wire.size) wire.u16At(start) else -1)
    ensure(if (profile == 1) length in 8..72 else profile == 2 && length == 384, "Firma de longitud no válida.")
    ensure(start + field + length == wire.size, "Bytes sobrantes tras la firma.")
    return wire.copyOfRange(start + field, wire.size)
}

/** Shamir secret sharing over GF(2^8), byte by byte (AES polynomial). */
internal object Shamir {
    private fun mul(a: Int, b: Int): Int {
        var x = a; var y = b; var r = 0
        while (y != 0) {
            if (y and 1 != 0) r = r xor x
            x = x shl 1; if (x and 0x100 != 0) x = x xor 0x11B
            y = y ushr 1
        }
        return r
    }
    private fun inverse(a: Int): Int { var r = 1; repeat(254) { r = mul(r, a) }; return r }

    fun split(secret: ByteArray, xs: List<Int>, threshold: Int): Map<Int, ByteArray> {
        val coefficients = Array(threshold - 1) { random(secret.size) }
        return xs.associateWith { x ->
            ByteArray(secret.size) { i ->
                var y = 0
                for (c in coefficients.indices.reversed()) y = mul(y xor (coefficients[c][i].toInt() and 0xFF), x)
                (y xor (secret[i].toInt() and 0xFF)).toByte()
            }
        }
    }

    fun combine(points: Map<Int, ByteArray>): ByteArray {
        val size = points.values.first().size
        val out = ByteArray(size)
        for ((xi, yi) in points) {
            var l = 1
            for (xj in points.keys) if (xj != xi) l = mul(l, mul(xj, inverse(xj xor xi)))
            for (b in 0 until size) out[b] = (out[b].toInt() xor mul(yi[b].toInt() and 0xFF, l)).toByte()
        }
        return out
    }
}

/** A device certificate issued by the intermediate, bound to person and device by its subject (OU, CN). */
internal class Certificate(val der: ByteArray, val holder: X509CertificateHolder) {
    val spki: ByteArray = holder.subjectPublicKeyInfo.encoded
    val device: ByteArray = subjectId(BCStyle.CN)
    val person: ByteArray = subjectId(BCStyle.OU)
    val keyHash: ByteArray get() = sha3(spki)
    val x25519: ByteArray get() = holder.subjectPublicKeyInfo.let {
        ensure(it.algorithm.algorithm == EdECObjectIdentifiers.id_X25519, "El certificado de recepción no es X25519.")
        it.publicKeyData.bytes
    }

    private fun subjectId(type: org.bouncycastle.asn1.ASN1ObjectIdentifier): ByteArray {
        val text = holder.subject.getRDNs(type).firstOrNull()?.first?.value?.toString() ?: fail("Certificado sin identificador.")
        ensure(text.length == 32 && text.all { it in '0'..'9' || it in 'a'..'f' }, "Identificador de certificado no válido.")
        return ByteArray(16) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}

/**
 * The root, the intermediate and its CRL, checked on construction: root self-signed, intermediate
 * signed by the root, CRL signed by the intermediate with a CRL number not below minimumCrl.
 */
internal class Chain(root: ByteArray, issuer: ByteArray, crl: ByteArray, minimumCrl: ByteArray?) {
    val root = parse(root)
    val issuer = parse(issuer)
    private val crl = try { X509CRLHolder(crl) } catch (e: Exception) { fail("Lista de revocación no válida.") }
    val crlNumber: Long
    val thisUpdate: Long = this.crl.thisUpdate.time / 1000
    val nextUpdate: Long = this.crl.nextUpdate?.time?.div(1000) ?: fail("Lista de revocación sin próxima actualización.")

    init {
        ensure(this.root.subject == this.root.issuer && signedBy(this.root, this.root), "La raíz no está autofirmada.")
        ensure(this.issuer.issuer == this.root.subject && signedBy(this.issuer, this.root), "La CA emisora no está firmada por la raíz.")
        ensure(this.crl.issuer == this.issuer.subject &&
            runCatching { this.crl.isSignatureValid(verifier(this.issuer)) }.getOrDefault(false), "Lista de revocación no firmada por la CA.")
        val number = this.crl.getExtension(Extension.cRLNumber) ?: fail("Lista de revocación sin número.")
        crlNumber = ASN1Integer.getInstance(number.parsedValue).value.toLong()
        val floor = if (minimumCrl == null || minimumCrl.isEmpty()) 0L else BigInteger(1, minimumCrl).toLong()
        ensure(crlNumber >= floor, "La lista de revocación es anterior a la ya vista.")
    }

    /** Current at now, allowing the CA's clock five minutes ahead of this one. */
    fun current(now: Long) = ensure(now + 300 >= thisUpdate && now < nextUpdate, "La lista de revocación no está vigente.")

    fun certificate(der: ByteArray): Certificate {
        val holder = parse(der)
        ensure(holder.issuer == issuer.subject && signedBy(holder, issuer), "El certificado no es de la CA.")
        return Certificate(der, holder)
    }

    fun revoked(certificate: Certificate, at: Long = Long.MAX_VALUE): Boolean =
        crl.getRevokedCertificate(certificate.holder.serialNumber)?.let { it.revocationDate.time / 1000 <= at } ?: false

    /** 1 = valid at the instant, 2 = revoked by then, 3 = outside its (or the chain's) validity. */
    fun status(certificate: Certificate, at: Long): Int = when {
        revoked(certificate, at) -> 2
        listOf(certificate.holder, issuer, root).any { !it.isValidOn(java.util.Date(at * 1000)) } -> 3
        else -> 1
    }

    fun valid(certificate: Certificate, at: Long) {
        when (status(certificate, at)) {
            2 -> fail("Certificado revocado.")
            3 -> fail("Certificado fuera de vigencia.")
        }
    }

    private fun parse(der: ByteArray) = try { X509CertificateHolder(der) } catch (e: Exception) { fail("Certificado no válido.") }
    private fun verifier(holder: X509CertificateHolder) = JcaContentVerifierProviderBuilder().setProvider(BC).build(holder)
    private fun signedBy(holder: X509CertificateHolder, by: X509CertificateHolder) =
        runCatching { holder.isSignatureValid(verifier(by)) }.getOrDefault(false)
}
