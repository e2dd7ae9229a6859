/*
 * Stand-in for the maker's native library sdoc_client_jni (see sdoc_client_jni.c): the identities
 * that its handles stand for, and the SDOC wires that it reads and writes. The offsets that the
 * app reads or builds (SDMF manifest, SDEV envelope, SDAR request, SDEN endorsement, 96-byte device
 * records, 274-byte delivery context) follow the app to the byte; the inner layout of SDSP share
 * packets and SDAC contributions fills the offsets the app's traces read; SDCF, SDBK, the identity
 * export and the local protection wire are this stand-in's own.
 */
package org.veltetia.nativestub

import org.bouncycastle.jce.ECNamedCurveTable
import org.bouncycastle.jce.spec.ECPrivateKeySpec
import org.bouncycastle.jce.spec.ECPublicKeySpec
import org.bouncycastle.util.BigIntegers
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec
import java.security.spec.RSAPublicKeySpec
import java.util.concurrent.ConcurrentHashMap

/** Common SDOC prefix: magic, version 1, type, 0, then the suite ids (KEM 0x0020, KDF 0x0001, AEAD 0x0002). */
internal fun prefix(magic: String, type: Int): ByteArray =
    cat(label(magic), byteArrayOf(1, type.toByte(), 0, 0, 0x20, 0, 1, 0, 2))

internal const val SDSP_TYPE = 1
internal const val SDAR_TYPE = 2
internal const val SDAC_TYPE = 3
internal const val SDMF_TYPE = 4
internal const val SDEV_TYPE = 5
internal const val SDEN_TYPE = 6

/** An opened version kept for endorsements: salt and commit with the context an SDEN signs. */
internal class Opened(val manifest: Manifest, val envelopeHash: ByteArray, val salt: ByteArray, val commit: ByteArray)

internal class Identity(
    val person: ByteArray,
    val device: ByteArray,
    val profile: Int,
    val signing: KeyPair,
    val receivingPrivate: ByteArray,
) {
    val receivingPublic: ByteArray = x25519Public(receivingPrivate)
    val spki: ByteArray = signing.public.encoded
    val keyHash: ByteArray = sha3(spki)
    val opened = ConcurrentHashMap<String, Opened>()

    /** "SDID" ‖ 1 ‖ profile ‖ 10 zeros ‖ person ‖ device ‖ SHA3-256(SPKI) ‖ X25519 public: 112 bytes. */
    val public: ByteArray = cat(label("SDID"), byteArrayOf(1, profile.toByte()), ByteArray(10), person, device, keyHash, receivingPublic)

    fun sign(message: ByteArray): ByteArray = sign(profile, signing.private, message)
    fun signed(domain: String, body: ByteArray): ByteArray = cat(body, signatureField(profile, sign(cat(label(domain), body))))

    /** Profile 1: scalar (32) ‖ X25519 (32); profile 2: u16 length ‖ PKCS#8 padded to 2560 ‖ X25519 (32). */
    fun export(): ByteArray = if (profile == 1) {
        cat(BigIntegers.asUnsignedByteArray(32, (signing.private as java.security.interfaces.ECPrivateKey).s), receivingPrivate)
    } else {
        val pkcs8 = signing.private.encoded
        cat(u16(pkcs8.size), pkcs8.copyOf(2560), receivingPrivate)
    }

    /** Key material for local protection, stable across export and import. */
    fun localKey(service: ByteArray, resource: ByteArray, purpose: Int): ByteArray =
        hkdf(export(), null, cat(label("SDOC-LOCAL-PROTECT-v1"), service, resource, u64(purpose.toLong())))

    companion object {
        private val CURVE = ECNamedCurveTable.getParameterSpec("secp256k1")

        fun generate(person: ByteArray, device: ByteArray, profile: Int): Identity {
            ensure(person.size == 16 && device.size == 16, "Identificadores no válidos.")
            val pair = when (profile) {
                1 -> KeyPairGenerator.getInstance("EC", BC).apply { initialize(ECGenParameterSpec("secp256k1"), RANDOM) }.generateKeyPair()
                2 -> KeyPairGenerator.getInstance("RSA").apply { initialize(RSAKeyGenParameterSpec(3072, RSAKeyGenParameterSpec.F4), RANDOM) }.generateKeyPair()
                else -> fail("Perfil de firma desconocido.")
            }
            return Identity(person.copyOf(), device.copyOf(), profile, pair, x25519().first)
        }

        fun import(expected: ByteArray, keys: ByteArray): Identity {
            ensure(expected.size == 112 && expected.same(0, label("SDID")) && expected[4].toInt() == 1, "Identidad pública no válida.")
            val profile = expected[5].toInt()
            val pair = when {
                profile == 1 && keys.size == 64 -> {
                    val d = BigInteger(1, keys.part(0, 32))
                    ensure(d.signum() > 0 && d < CURVE.n, "Clave de firma no válida.")
                    val factory = KeyFactory.getInstance("EC", BC)
                    KeyPair(factory.generatePublic(ECPublicKeySpec(CURVE.g.multiply(d).normalize(), CURVE)),
                        factory.generatePrivate(ECPrivateKeySpec(d, CURVE)))
                }
                profile == 2 && keys.size == 2594 -> {
                    val length = keys.u16At(0)
                    ensure(length in 1..2560, "Clave de firma no válida.")
                    val factory = KeyFactory.getInstance("RSA")
                    val private = try { factory.generatePrivate(PKCS8EncodedKeySpec(keys.part(2, length))) as RSAPrivateCrtKey }
                        catch (e: Exception) { fail("Clave de firma no válida.") }
                    KeyPair(factory.generatePublic(RSAPublicKeySpec(private.modulus, private.publicExponent)), private)
                }
                else -> fail("Claves privadas de tamaño no válido.")
            }
            val identity = Identity(expected.part(16, 16), expected.part(32, 16), profile, pair, keys.part(keys.size - 32, 32))
            ensure(identity.public.contentEquals(expected), "Las claves no corresponden a la identidad.")
            return identity
        }
    }
}

/** SDMF manifest, built by the app: 129 + 98 (N + 1) bytes. */
internal class Manifest(val bytes: ByteArray) {
    init {
        ensure(bytes.size >= 129 + 98 * 2 && bytes.same(0, prefix("SDMF", SDMF_TYPE)), "Manifiesto no válido.")
    }
    val hash: ByteArray = sha3(bytes)
    val profile = bytes.u8(13)
    val mode = bytes.u8(14)
    val document = bytes.part(15, 16)
    val version = bytes.longAt(31)
    val distribution = bytes.part(39, 16)
    val senderPerson = bytes.part(55, 16)
    val senderDevice = bytes.part(71, 16)
    val senderKeyHash = bytes.part(87, 32)
    val threshold = bytes.u8(119)
    val lawyers = bytes.u8(120)
    val contentLength = bytes.longAt(121)

    init {
        ensure(bytes.size == 129 + 98 * (lawyers + 1), "Manifiesto de tamaño no válido.")
        ensure(mode == 1 || mode == 2, "Modo de reparto desconocido.")
        ensure(threshold in 1..lawyers && (mode == 1 || threshold == 1), "Umbral no válido.")
    }

    /** Recipient i: 96-byte device record, role, share index. */
    fun record(i: Int): ByteArray = bytes.part(129 + 98 * i, 96)
    fun role(i: Int): Int = bytes.u8(129 + 98 * i + 96)
    fun index(i: Int): Int = bytes.u8(129 + 98 * i + 97)
    val recipients get() = 0..lawyers
    fun byPerson(person: ByteArray): Int = recipients.firstOrNull { record(it).same(0, person) } ?: fail("La persona no figura en el manifiesto.")

    /** The fields shared by SDSP, SDAC and SDEN after their prefix: document ‖ version ‖ H_manifest. */
    val version39: ByteArray get() = cat(document, u64(version), hash)
}

/** SDEV envelope: prefix ‖ u32 M ‖ manifest ‖ nonce ‖ tag ‖ ciphertext ‖ (u16 ‖ SDSP)… ‖ signature. */
internal class Envelope(val bytes: ByteArray) {
    val manifest: Manifest
    val nonce: ByteArray
    val sealed: ByteArray // ciphertext ‖ tag, as AES-GCM takes it
    val packets = ArrayList<ByteArray>()
    val signedLength: Int
    val signature: ByteArray

    init {
        ensure(bytes.size > 148 && bytes.same(0, prefix("SDEV", SDEV_TYPE)), "No es un sobre SDEV.")
        val m = java.nio.ByteBuffer.wrap(bytes).getInt(15).toLong() and 0xFFFFFFFFL
        ensure(m in 129..bytes.size.toLong() - 47, "Sobre no válido.")
        manifest = Manifest(bytes.part(19, m.toInt()))
        ensure(manifest.profile == bytes.u8(13) && manifest.mode == bytes.u8(14), "El sobre no corresponde al manifiesto.")
        var at = 19 + m.toInt()
        nonce = bytes.part(at, 12)
        val tag = bytes.part(at + 12, 16)
        ensure(manifest.contentLength in 0..bytes.size.toLong() - at - 28, "Sobre truncado.")
        val length = manifest.contentLength.toInt()
        sealed = cat(bytes.part(at + 28, length), tag)
        at += 28 + length
        repeat(manifest.lawyers + 1) {
            ensure(at + 2 <= bytes.size, "Sobre truncado.")
            val size = bytes.u16At(at)
            ensure(at + 2 + size <= bytes.size, "Sobre truncado.")
            packets += bytes.part(at + 2, size)
            at += 2 + size
        }
        signedLength = at
        signature = signatureAt(bytes, at, manifest.profile)
    }
}

/** SDSP share packet (see SdocClient.packet): fixed 305-byte body, then the signature. */
internal class Packet(val bytes: ByteArray) {
    init { ensure(bytes.size > 307 && bytes.same(0, prefix("SDSP", SDSP_TYPE)), "Paquete de clave no válido.") }
    val profile = bytes.u8(13)
    val signature = signatureAt(bytes, 305, profile)
    val signerPerson = bytes.part(71, 16)
    val signerDevice = bytes.part(87, 16)
    val signerKeyHash = bytes.part(103, 32)
    val recipientPerson = bytes.part(151, 16)
    val recipientDevice = bytes.part(167, 16)
    val recipientKeyHash = bytes.part(183, 32)
    val role = bytes.u8(215)
    val index = bytes.u8(216)

    fun matches(manifest: Manifest) = ensure(bytes.same(15, manifest.version39) && bytes.same(135, manifest.distribution) &&
        bytes.u8(14) == manifest.mode && bytes.u8(217) == manifest.threshold && bytes.u8(218) == manifest.lawyers,
        "El paquete de clave no corresponde a la versión.")

    /** Opens the 38-byte share plaintext: 1 ‖ role ‖ index ‖ t ‖ N ‖ mode ‖ secret (32). */
    fun open(private: ByteArray, public: ByteArray): ByteArray {
        val plain = hpkeOpen(private, public, bytes.part(219, 32), cat(label("SDOC-SHARE-HPKE-v1"), bytes.part(0, 219)), ByteArray(0), bytes.part(251, 54))
        ensure(plain.size == 38 && plain[0].toInt() == 1 && plain.u8(1) == role && plain.u8(2) == index &&
            plain.same(3, bytes.part(217, 2)) && plain[5] == bytes[14], "Parte de clave no válida.")
        return plain
    }
}
