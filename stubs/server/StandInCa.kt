/*
 * Stand-in for the maker's certificate authority (test code, not the product): Ed25519 root and
 * issuing keys, device certificates, a CRL that grows on revocation, the HPKE enrolment challenge,
 * the checks of device signatures, and the TLS certificate the stand-in server presents on
 * localhost with the trust store the client JVM is pointed at. What the native stand-in
 * (stubs/native) reads or signs the same way: device certificates are Ed25519-signed by the
 * issuing CA with subject CN = device id, OU = person id (hex), the signing SPKI on one and the
 * X25519 receiving key on the other; the enrolment transcript T is
 * "SDOC-CA-ENROLLMENT-v1\0activate-device-pair\0" ‖ enrolment ‖ person ‖ device ‖ u16 |SPKI| ‖
 * SPKI ‖ X25519 key ‖ u64 expiry, which seals the 32-byte secret with HPKE (base mode, X25519,
 * HKDF-SHA256, AES-256-GCM, info = AAD = T), and the proof is the device's signature over
 * T ‖ secret; device signatures are ECDSA secp256k1 with SHA3-256 (profile 1) or RSA-PSS with
 * SHA3-256 and a 32-byte salt (profile 2).
 */
package org.veltetia.stubs.server

import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.Security
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.AlgorithmIdentifier
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.CRLReason
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.GeneralName
import org.bouncycastle.asn1.x509.GeneralNames
import org.bouncycastle.asn1.x509.KeyUsage
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo
import org.bouncycastle.asn1.edec.EdECObjectIdentifiers
import org.bouncycastle.asn1.ASN1Integer
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers
import org.bouncycastle.cert.X509v2CRLBuilder
import org.bouncycastle.cert.X509v3CertificateBuilder
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.crypto.hpke.HPKE
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

internal val random = SecureRandom()
internal fun now(): Long = System.currentTimeMillis() / 1000
internal fun bytes(size: Int) = ByteArray(size).also(random::nextBytes)
internal fun sha3(vararg parts: ByteArray): ByteArray =
    MessageDigest.getInstance("SHA3-256").apply { parts.forEach(::update) }.digest()
internal fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
internal fun unhex(text: String): ByteArray = ByteArray(text.length / 2) { text.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
internal fun b64(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
internal fun unb64(text: String): ByteArray = Base64.getUrlDecoder().decode(text)
/** A fresh 16-byte identifier as 32 lowercase hex, never all zero. */
internal fun newId(): String = hex(bytes(16).also { it[0] = (it[0].toInt() or 1).toByte() })
internal fun u64(value: Long): ByteArray = ByteBuffer.allocate(8).putLong(value).array()
internal fun ByteArray.u64At(offset: Int): Long = ByteBuffer.wrap(this, offset, 8).long
internal fun ByteArray.hexAt(from: Int, to: Int): String = hex(copyOfRange(from, to))

/** The HPKE challenge of one enrolment: the secret, the transcript T and what the device opens. */
class EnrollmentChallenge(val secret: ByteArray, val transcript: ByteArray, val enc: ByteArray, val ciphertext: ByteArray, val expiresAt: Long)

class StandInCa {
    private val bc = BouncyCastleProvider().also { Security.addProvider(it) }
    private val rootKeys = ed25519()
    private val issuerKeys = ed25519()
    private val rootName = X500Name("CN=Veltetia Stand-in Root CA,O=Veltetia")
    private val issuerName = X500Name("CN=Veltetia Stand-in Issuing CA,O=Veltetia")
    private val extensions = JcaX509ExtensionUtils()
    val rootDer: ByteArray = certificate(rootName, rootName, rootKeys.public.encoded, rootKeys, BigInteger.ONE, now() + 20L * 365 * 86400,
        BasicConstraints(true), KeyUsage.keyCertSign or KeyUsage.cRLSign)
    val issuerDer: ByteArray = certificate(issuerName, rootName, issuerKeys.public.encoded, rootKeys, BigInteger.TWO, now() + 10L * 365 * 86400,
        BasicConstraints(0), KeyUsage.keyCertSign or KeyUsage.cRLSign)
    /** SHA3-256 of the root DER: the invitation's `root`. */
    val rootFingerprint: String = hex(sha3(rootDer))

    private class Revoked(val serial: BigInteger, val at: Long, val reason: Int)
    private val revoked = mutableListOf<Revoked>()
    private var crlNumber = 1L
    private var crlThisUpdate = 0L
    private var crlDer = ByteArray(0)

    private fun ed25519(): KeyPair = KeyPairGenerator.getInstance("Ed25519", bc).generateKeyPair()

    private fun certificate(
        subject: X500Name, issuer: X500Name, spki: ByteArray, signer: KeyPair, serial: BigInteger, notAfter: Long,
        constraints: BasicConstraints, usage: Int,
    ): ByteArray {
        val info = SubjectPublicKeyInfo.getInstance(spki)
        val builder = X509v3CertificateBuilder(issuer, serial, Date((now() - 60) * 1000), Date(notAfter * 1000), subject, info)
            .addExtension(Extension.basicConstraints, true, constraints)
            .addExtension(Extension.keyUsage, true, KeyUsage(usage))
            .addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(signer.public.encoded)))
        if (constraints.isCA) builder.addExtension(Extension.subjectKeyIdentifier, false, extensions.createSubjectKeyIdentifier(info))
        return builder.build(JcaContentSignerBuilder("Ed25519").setProvider(bc).build(signer.private)).encoded
    }

    /** The pair of a device: [signing DER, receiving DER] with their serials. */
    fun issue(person: String, device: String, signingSpki: ByteArray, receivingKey: ByteArray): Pair<List<ByteArray>, List<BigInteger>> {
        val subject = X500Name("CN=$device,OU=$person,O=Veltetia")
        val x25519 = SubjectPublicKeyInfo(AlgorithmIdentifier(EdECObjectIdentifiers.id_X25519), receivingKey).encoded
        val serials = List(2) { BigInteger(1, bytes(8)).setBit(62).clearBit(63) }
        val end = now() + 2L * 365 * 86400
        val notCa = BasicConstraints(false)
        return listOf(
            certificate(subject, issuerName, signingSpki, issuerKeys, serials[0], end, notCa, KeyUsage.digitalSignature),
            certificate(subject, issuerName, x25519, issuerKeys, serials[1], end, notCa, KeyUsage.keyAgreement),
        ) to serials
    }

    fun revoke(serials: List<BigInteger>, reason: String) {
        val code = when (reason) { "compromise" -> CRLReason.keyCompromise; "replaced" -> CRLReason.superseded; else -> CRLReason.cessationOfOperation }
        serials.forEach { revoked += Revoked(it, now(), code) }
        crlNumber++
        crlThisUpdate = 0
    }

    /** The current CRL; rebuilt after a revocation and when less than an hour of it is left. */
    fun crl(): ByteArray {
        if (now() >= crlThisUpdate + 23 * 3600) {
            crlThisUpdate = now()
            val builder = X509v2CRLBuilder(issuerName, Date(crlThisUpdate * 1000))
                .setNextUpdate(Date((crlThisUpdate + 86400) * 1000))
                .addExtension(Extension.cRLNumber, false, ASN1Integer(crlNumber))
                .addExtension(Extension.authorityKeyIdentifier, false, extensions.createAuthorityKeyIdentifier(SubjectPublicKeyInfo.getInstance(issuerKeys.public.encoded)))
            revoked.forEach { builder.addCRLEntry(it.serial, Date(it.at * 1000), it.reason) }
            crlDer = builder.build(JcaContentSignerBuilder("Ed25519").setProvider(bc).build(issuerKeys.private)).encoded
        }
        return crlDer
    }

    /** Seals a fresh 32-byte secret to the device's X25519 key, info = AAD = T. */
    fun challenge(enrollment: String, person: String, device: String, spki: ByteArray, receivingKey: ByteArray, expiresAt: Long): EnrollmentChallenge {
        val transcript = ByteBuffer.allocate(133 + spki.size)
            .put("SDOC-CA-ENROLLMENT-v1\u0000".encodeToByteArray()).put("activate-device-pair\u0000".encodeToByteArray())
            .put(unhex(enrollment)).put(unhex(person)).put(unhex(device)).putShort(spki.size.toShort()).put(spki).put(receivingKey)
            .putLong(expiresAt).array()
        val secret = bytes(32)
        val hpke = HPKE(HPKE.mode_base, HPKE.kem_X25519_SHA256, HPKE.kdf_HKDF_SHA256, HPKE.aead_AES_GCM256)
        val sealed = hpke.seal(hpke.deserializePublicKey(receivingKey), transcript, transcript, secret, null, null, null)
        return EnrollmentChallenge(secret, transcript, sealed[1], sealed[0], expiresAt)
    }

    /** Signature scheme of an SPKI: 1 (id-ecPublicKey, secp256k1) or 2 (rsaEncryption), 0 otherwise. */
    fun scheme(spki: ByteArray): Int = when (runCatching { SubjectPublicKeyInfo.getInstance(spki).algorithm.algorithm }.getOrNull()) {
        X9ObjectIdentifiers.id_ecPublicKey -> 1
        PKCSObjectIdentifiers.rsaEncryption -> 2
        else -> 0
    }

    /** Verifies a device signature (profile 1 ECDSA/SHA3-256, profile 2 RSA-PSS/SHA3-256/salt 32) over message. */
    fun verify(spki: ByteArray, message: ByteArray, signature: ByteArray): Boolean = try {
        val scheme = scheme(spki)
        val key = KeyFactory.getInstance(if (scheme == 1) "EC" else "RSA", bc).generatePublic(X509EncodedKeySpec(spki))
        Signature.getInstance(if (scheme == 1) "SHA3-256withECDSA" else "SHA3-256withRSAandMGF1", bc).run {
            if (scheme == 2) setParameter(PSSParameterSpec("SHA3-256", "MGF1", MGF1ParameterSpec("SHA3-256"), 32, 1))
            initVerify(key); update(message); verify(signature)
        }
    } catch (_: Exception) { false }

    /**
     * TLS for localhost: a self-signed EC certificate kept in [folder] (made once, reused by later
     * starts on the same folder), and the PKCS12 trust store holding it written to [trustStore].
     */
    fun tls(folder: File, trustStore: File): SSLContext {
        val password = TRUST_STORE_PASSWORD.toCharArray()
        val keyFile = File(folder, "stand-in-tls.p12")
        val own = KeyStore.getInstance("PKCS12")
        if (keyFile.exists()) keyFile.inputStream().use { own.load(it, password) } else {
            val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
            val name = X500Name("CN=localhost,O=Veltetia stand-in")
            val der = X509v3CertificateBuilder(name, BigInteger(1, bytes(8)), Date((now() - 60) * 1000), Date((now() + 365L * 86400) * 1000), name,
                SubjectPublicKeyInfo.getInstance(keys.public.encoded))
                .addExtension(Extension.subjectAlternativeName, false, GeneralNames(arrayOf(
                    GeneralName(GeneralName.dNSName, "localhost"),
                    GeneralName(GeneralName.iPAddress, InetAddress.getLoopbackAddress().hostAddress))))
                .build(JcaContentSignerBuilder("SHA256withECDSA").build(keys.private))
            own.load(null)
            own.setKeyEntry("tls", keys.private, password, arrayOf(JcaX509CertificateConverter().getCertificate(der)))
            folder.mkdirs()
            keyFile.outputStream().use { own.store(it, password) }
        }
        KeyStore.getInstance("PKCS12").apply {
            load(null); setCertificateEntry("veltetia-stand-in", own.getCertificate("tls"))
            trustStore.absoluteFile.parentFile?.mkdirs()
            trustStore.outputStream().use { store(it, password) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(own, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, random) }
    }

    companion object {
        const val TRUST_STORE_PASSWORD = "changeit"
    }
}
