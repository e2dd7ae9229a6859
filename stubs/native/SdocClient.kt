/*
 * Stand-in for the maker's native library sdoc_client_jni, which cannot be had. sdoc_client_jni.c
 * hands each JNI call of NativeBridge, NativeDocuments and NativeRecovery to the static method of
 * the same name here. Handles are non-zero Longs into thread-safe tables; failures are
 * RuntimeExceptions with presentable (Spanish) messages; every result is a fresh array and every
 * input kept in a handle is copied, since the app zero-fills both. The API/CA stand-in
 * (stubs/server) checks two of the messages signed here, with the same labels and layouts: the
 * login (signLogin, checked by StandInIdentity) and the enrolment proof (enrollmentProof, sealed
 * by StandInCa.challenge); it reads device certificates as StandInCa.issue writes them.
 */
package org.veltetia.nativestub

import org.bouncycastle.openssl.jcajce.JcaPEMWriter
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder
import org.bouncycastle.openssl.PKCS8Generator
import org.veltetia.core.NativeAcceptedShare
import org.veltetia.core.NativeDeliveryInput
import org.veltetia.core.NativeDocumentTrust
import org.veltetia.core.NativeDocumentVersion
import java.io.StringWriter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps identities, joint openings and restored backup keys in three maps, keyed by handles drawn
 * from one shared counter so that no two tables hand out the same number. Openings and recoveries
 * record the identity handle they were made under, and closing a known identity drops them along
 * with that identity's opened-version records. A joint opening runs in this order: request, then
 * contribute on the other devices, then receive for each contribution, with progress and open
 * reading the gathered shares until closeOpening. endorse and evidenceSalt need a version already
 * registered by openDirect, or by open when the intent is 1.
 */
object SdocClient {
    private val handles = AtomicLong(0x5D0C_0000L)
    private val identities = ConcurrentHashMap<Long, Identity>()
    private val openings = ConcurrentHashMap<Long, Opening>()
    private val recoveries = ConcurrentHashMap<Long, Recovery>()

    private class Opening(
        val identity: Long, val envelope: Envelope, val envelopeHash: ByteArray, val sdar: ByteArray,
        val requestId: ByteArray, val expires: Long, val intent: Int, val intentDigest: ByteArray,
        val temporaryPrivate: ByteArray, val temporaryPublic: ByteArray,
    ) {
        /** Received shares by person (hex): role, index, secret. */
        val shares = ConcurrentHashMap<String, Triple<Int, Int, ByteArray>>()
    }

    private class Recovery(val identity: Long, val person: ByteArray, val device: ByteArray, val private: ByteArray, val public: ByteArray)

    /** A device of the trust set: its 96-byte record and its two certificates, checked together. */
    private class Device(val record: ByteArray, val signing: Certificate, val receiving: Certificate)

    private fun <T> put(table: MutableMap<Long, T>, value: T): Long = handles.incrementAndGet().also { table[it] = value }
    private fun identity(handle: Long) = identities[handle] ?: throw IllegalStateException("Identidad cerrada o desconocida.")
    private fun opening(handle: Long) = openings[handle] ?: throw IllegalStateException("Apertura cerrada o desconocida.")
    private fun slot(document: ByteArray, version: Long) = hex(document) + ":" + version

    // ---- NativeBridge: identity -------------------------------------------------------------

    @JvmStatic fun identityGenerateProfile(person: ByteArray, device: ByteArray, profile: Int): Long =
        put(identities, Identity.generate(person, device, profile))

    @JvmStatic fun identityImport(expected: ByteArray, privateKeys: ByteArray): Long =
        put(identities, Identity.import(expected, privateKeys))

    @JvmStatic fun identityExport(handle: Long): ByteArray = identity(handle).export()

    @JvmStatic fun identityExportPem(handle: Long, password: ByteArray): Array<ByteArray> {
        val id = identity(handle)
        ensure(password.isNotEmpty() && password.none { it.toInt() == 0 }, "Contraseña no válida.")
        val encryptor = JceOpenSSLPKCS8EncryptorBuilder(PKCS8Generator.AES_256_CBC).setProvider(BC).setRandom(RANDOM)
            .setPRF(PKCS8Generator.PRF_HMACSHA256).setIterationCount(100_000)
            .setPassword(password.decodeToString().toCharArray()).build()
        fun pem(item: Any) = StringWriter().also { out -> JcaPEMWriter(out).use { it.writeObject(item) } }.toString().encodeToByteArray()
        return arrayOf(pem(JcaPKCS8Generator(id.signing.private, encryptor).generate()), pem(id.signing.public))
    }

    @JvmStatic fun identityPublic(handle: Long): Array<ByteArray> =
        identity(handle).let { arrayOf(it.public.copyOf(), it.spki.copyOf(), it.receivingPublic.copyOf()) }

    @JvmStatic fun identityProfile(handle: Long): Int = identity(handle).profile

    /** SDLG (166): "SDLG" ‖ version ‖ purpose ‖ service ‖ challenge id ‖ nonce ‖ person ‖ device ‖ key id ‖ created ‖ expires. */
    @JvmStatic fun signLogin(handle: Long, service: ByteArray, challenge: ByteArray, now: Long): ByteArray {
        val id = identity(handle)
        ensure(challenge.size == 166 && challenge.same(0, label("SDLG")) && challenge.same(6, service) &&
            challenge.same(86, id.person) && challenge.same(102, id.device) && challenge.same(118, id.keyHash),
            "El desafío de acceso no corresponde a este equipo.")
        ensure(challenge.longAt(150) <= now + 300 && now < challenge.longAt(158), "El desafío de acceso ha caducado.")
        return id.sign(cat(label("SDOC-LOGIN-SIGNATURE-v1"), challenge))
    }

    @JvmStatic fun close(handle: Long) {
        identities.remove(handle)?.opened?.clear() ?: return
        openings.entries.removeIf { it.value.identity == handle }
        recoveries.entries.removeIf { it.value.identity == handle }
    }

    // ---- NativeBridge: certificates, enrolment, local protection ------------------------------

    private fun chain(trust: NativeDocumentTrust) =
        Chain(trust.root, trust.issuer, trust.crl, trust.minimumCrl).also { it.current(trust.now) }

    @JvmStatic fun validateCertificates(handle: Long, root: ByteArray, issuer: ByteArray, crl: ByteArray, signing: ByteArray,
                                        receiving: ByteArray, now: Long, minimumCrl: ByteArray): ByteArray {
        val id = identity(handle)
        val chain = Chain(root, issuer, crl, minimumCrl).also { it.current(now) }
        val sign = chain.certificate(signing)
        val receive = chain.certificate(receiving)
        for (certificate in listOf(sign, receive)) {
            ensure(certificate.person.contentEquals(id.person) && certificate.device.contentEquals(id.device),
                "Los certificados no son de este equipo.")
            if (!chain.revoked(certificate)) chain.valid(certificate, now)
        }
        ensure(sign.spki.contentEquals(id.spki) && receive.x25519.contentEquals(id.receivingPublic), "Los certificados no llevan las claves de este equipo.")
        return cat(sha3(root), u64(chain.crlNumber), u64(chain.thisUpdate), u64(chain.nextUpdate),
            byteArrayOf(if (chain.revoked(sign)) 1 else 0, if (chain.revoked(receive)) 1 else 0))
    }

    /** T = label ‖ purpose ‖ enrollment ‖ person ‖ device ‖ u16 |SPKI| ‖ SPKI ‖ X25519 ‖ expiry; proof = signature over T ‖ secret. */
    @JvmStatic fun enrollmentProof(handle: Long, service: ByteArray, enrollment: ByteArray, transcript: ByteArray,
                                   encapsulatedKey: ByteArray, ciphertext: ByteArray, now: Long): Array<ByteArray> {
        val id = identity(handle)
        val head = cat(label("SDOC-CA-ENROLLMENT-v1\u0000activate-device-pair\u0000"), enrollment, id.person, id.device, u16(id.spki.size), id.spki, id.receivingPublic)
        ensure(transcript.size == head.size + 8 && transcript.same(0, head), "El desafío de alta no corresponde a este equipo.")
        ensure(transcript.longAt(head.size) > now, "El desafío de alta ha caducado.")
        val secret = hpkeOpen(id.receivingPrivate, id.receivingPublic, encapsulatedKey, transcript, transcript, ciphertext)
        ensure(secret.size == 32, "El desafío de alta no es válido.")
        return arrayOf(secret, id.sign(cat(transcript, secret)))
    }

    @JvmStatic fun sha3(parts: Array<ByteArray>): ByteArray = org.veltetia.nativestub.sha3(*parts)

    /** nonce (12) ‖ AES-256-GCM(plaintext) ‖ tag, key from the private keys, service, resource and purpose. */
    @JvmStatic fun protectLocal(handle: Long, service: ByteArray, resource: ByteArray, purpose: Int, plaintext: ByteArray): ByteArray {
        val nonce = random(12)
        return cat(nonce, gcm(true, identity(handle).localKey(service, resource, purpose), nonce, ByteArray(0), plaintext))
    }

    @JvmStatic fun unprotectLocal(handle: Long, service: ByteArray, resource: ByteArray, purpose: Int, wire: ByteArray): ByteArray {
        ensure(wire.size >= 28, "Dato local no válido.")
        return gcm(false, identity(handle).localKey(service, resource, purpose), wire.part(0, 12), ByteArray(0), wire.copyOfRange(12, wire.size))
    }

    // ---- NativeDocuments: file container ------------------------------------------------------

    /** SDCF: "SDCF" ‖ 1 ‖ u16 |name| ‖ u16 |mime| ‖ u64 |content| ‖ name ‖ mime ‖ content. */
    @JvmStatic fun fileEncode(name: ByteArray, mime: ByteArray, content: ByteArray): ByteArray {
        ensure(name.size in 1..0xFFFF && mime.size in 1..0xFFFF, "Nombre o tipo de archivo no válido.")
        return cat(label("SDCF"), byteArrayOf(1), u16(name.size), u16(mime.size), u64(content.size.toLong()), name, mime, content)
    }

    @JvmStatic fun fileDecode(encoded: ByteArray): Array<ByteArray> {
        ensure(encoded.size >= 17 && encoded.same(0, label("SDCF")) && encoded[4].toInt() == 1, "Contenido SDCF no válido.")
        val name = encoded.u16At(5)
        val mime = encoded.u16At(7)
        ensure(name > 0 && mime > 0 && encoded.longAt(9) == (encoded.size - 17 - name - mime).toLong(), "Contenido SDCF no válido.")
        return arrayOf(encoded.part(17, name), encoded.part(17 + name, mime), encoded.copyOfRange(17 + name + mime, encoded.size))
    }

    // ---- NativeDocuments: trust, versions, packets ---------------------------------------------

    /** Finds a device in trust by id and checks its record against its two certificates, valid at now. */
    private fun device(trust: NativeDocumentTrust, chain: Chain, deviceId: ByteArray): Device {
        val count = trust.devices.size / 96
        ensure(trust.devices.size % 96 == 0 && trust.certificates.size == 2 * count, "Lista de equipos no válida.")
        val k = (0 until count).firstOrNull { trust.devices.same(96 * it + 16, deviceId) } ?: fail("El equipo no figura entre los autorizados.")
        val record = trust.devices.part(96 * k, 96)
        val device = Device(record, chain.certificate(trust.certificates[2 * k]), chain.certificate(trust.certificates[2 * k + 1]))
        for (certificate in listOf(device.signing, device.receiving)) {
            ensure(record.same(0, certificate.person) && record.same(16, certificate.device), "Certificado de otro equipo.")
            chain.valid(certificate, trust.now)
        }
        ensure(record.same(32, device.signing.keyHash) && record.same(64, device.receiving.x25519), "Las claves del equipo no coinciden con sus certificados.")
        return device
    }

    /** Checks the envelope against the version's hashes, its author's certificate at admission and its signature. */
    private fun verified(version: NativeDocumentVersion, chain: Chain): Envelope {
        val envelope = Envelope(version.envelope)
        val m = envelope.manifest
        ensure(sha3(version.envelope).contentEquals(version.envelopeHash) && m.hash.contentEquals(version.manifestHash), "El sobre no coincide con la versión.")
        val author = chain.certificate(version.signingCertificate)
        chain.valid(author, version.admittedAt)
        ensure(author.person.contentEquals(m.senderPerson) && author.device.contentEquals(m.senderDevice) &&
            author.keyHash.contentEquals(m.senderKeyHash) && spkiProfile(author.spki) == m.profile, "El autor no corresponde al manifiesto.")
        ensure(verify(author.spki, cat(label("SDOC-DOCUMENT-SIGN-v1"), version.envelope.part(0, envelope.signedLength)), envelope.signature),
            "La firma del sobre no es válida.")
        return envelope
    }

    /** Checks a packet's signer certificate (valid at the instant) and signature, and that it belongs to the version. */
    private fun signedPacket(bytes: ByteArray, signer: ByteArray, chain: Chain, at: Long, manifest: Manifest): Packet {
        val packet = Packet(bytes)
        packet.matches(manifest)
        val certificate = chain.certificate(signer)
        chain.valid(certificate, at)
        ensure(certificate.person.contentEquals(packet.signerPerson) && certificate.device.contentEquals(packet.signerDevice) &&
            certificate.keyHash.contentEquals(packet.signerKeyHash) && spkiProfile(certificate.spki) == packet.profile &&
            verify(certificate.spki, cat(label("SDOC-SHARE-SIGN-v1"), bytes.part(0, 305)), packet.signature), "La firma del paquete de clave no es válida.")
        return packet
    }

    /** This device's share: the delivered packet, or its own packet in the envelope; returns the packet and its plaintext. */
    private fun share(id: Identity, envelope: Envelope, version: NativeDocumentVersion, chain: Chain, accepted: NativeAcceptedShare?): Pair<ByteArray, ByteArray> {
        val m = envelope.manifest
        val bytes = accepted?.packet?.copyOf() ?: envelope.packets.firstOrNull { it.size > 183 && it.same(167, id.device) }
            ?: throw IllegalStateException("insufficient authorized shares")
        val packet = if (accepted != null) signedPacket(bytes, accepted.signingCertificate, chain, accepted.admittedAt, m)
            else signedPacket(bytes, version.signingCertificate, chain, version.admittedAt, m)
        ensure(packet.recipientDevice.contentEquals(id.device) && packet.recipientPerson.contentEquals(id.person) &&
            packet.recipientKeyHash.contentEquals(id.keyHash), "El paquete de clave no es para este equipo.")
        val entry = m.byPerson(id.person)
        ensure(packet.role == m.role(entry) && packet.index == m.index(entry), "El paquete de clave no corresponde al reparto.")
        return bytes to packet.open(id.receivingPrivate, id.receivingPublic)
    }

    /** SDSP: prefix ‖ profile ‖ mode ‖ document ‖ version ‖ H_manifest ‖ signer person, device, key hash ‖ distribution ‖
     *  recipient record minus its X25519 key ‖ role ‖ index ‖ t ‖ N (219) ‖ HPKE enc ‖ ciphertext (305) ‖ signature. */
    private fun packet(signer: Identity, m: Manifest, record: ByteArray, plaintext: ByteArray): ByteArray {
        val head = cat(prefix("SDSP", SDSP_TYPE), byteArrayOf(signer.profile.toByte(), m.mode.toByte()), m.version39,
            signer.person, signer.device, signer.keyHash, m.distribution, record.part(0, 64), plaintext.part(1, 2), plaintext.part(3, 2))
        val (enc, sealed) = hpkeSeal(record.part(64, 32), cat(label("SDOC-SHARE-HPKE-v1"), head), ByteArray(0), plaintext)
        return signer.signed("SDOC-SHARE-SIGN-v1", cat(head, enc, sealed))
    }

    private fun salt(key: ByteArray, m: Manifest) =
        hkdf(key, m.hash, cat(label("SDOC-ENDORSE-SALT-v1"), m.document, u64(m.version)))

    private fun commit(salt: ByteArray, sdcf: ByteArray) = sha3(label("SDOC-ENDORSE-COMMIT-v1"), byteArrayOf(0), salt, sdcf)

    /** Decrypts the content with K_doc and, for an opening, registers it for endorsements. */
    private fun decrypt(id: Identity, envelope: Envelope, envelopeHash: ByteArray, key: ByteArray, register: Boolean): Pair<ByteArray, ByteArray> {
        val m = envelope.manifest
        val sdcf = gcm(false, key, envelope.nonce, m.hash, envelope.sealed)
        val salt = salt(key, m)
        val commit = commit(salt, sdcf)
        if (register) id.opened[slot(m.document, m.version)] = Opened(m, envelopeHash.copyOf(), salt, commit.copyOf())
        return sdcf to commit
    }

    /** SDEN: prefix ‖ profile ‖ mode ‖ document ‖ version ‖ H_manifest ‖ distribution ‖ t ‖ N ‖ SHA3(SDEV) ‖ person ‖
     *  device ‖ key id ‖ role ‖ intent ‖ commit (219) ‖ signature. */
    private fun endorsement(id: Identity, opened: Opened, role: Int): ByteArray {
        val m = opened.manifest
        val context = cat(prefix("SDEN", SDEN_TYPE), byteArrayOf(id.profile.toByte(), m.mode.toByte()), m.version39, m.distribution,
            byteArrayOf(m.threshold.toByte(), m.lawyers.toByte()), opened.envelopeHash, id.person, id.device, id.keyHash,
            byteArrayOf(role.toByte(), 1), opened.commit)
        return id.signed("SDOC-ENDORSE-SIGN-v1", context)
    }

    // ---- NativeDocuments: sealing, verifying, direct opening ------------------------------------

    @JvmStatic fun seal(identity: Long, service: ByteArray, caseId: ByteArray, caseRevision: Long, uploadId: ByteArray,
                        manifest: ByteArray, contentSDCF: ByteArray, trust: NativeDocumentTrust): Array<ByteArray> {
        val id = identity(identity)
        val m = Manifest(manifest.copyOf())
        ensure(m.profile == id.profile && m.senderPerson.contentEquals(id.person) && m.senderDevice.contentEquals(id.device) &&
            m.senderKeyHash.contentEquals(id.keyHash) && m.contentLength == contentSDCF.size.toLong(), "El manifiesto no corresponde a este envío.")
        ensure(trust.devices.contentEquals(cat(*m.recipients.map(m::record).toTypedArray())), "Los destinatarios no coinciden con el manifiesto.")
        ensure(m.recipients.count { m.record(it).same(16, id.device) } == 1, "Este equipo debe figurar una vez entre los destinatarios.")
        val chain = chain(trust)
        m.recipients.forEach { device(trust, chain, m.record(it).part(16, 16)) }

        val key = random(32)
        val nonce = random(12)
        val sealed = gcm(true, key, nonce, m.hash, contentSDCF)
        val secrets: Map<Int, ByteArray> = if (m.mode == 2) m.recipients.associateWith { key } else {
            val (client, firm) = Shamir.split(key, listOf(1, 2), 2).let { it.getValue(1) to it.getValue(2) }
            val lawyers = Shamir.split(firm, (1..m.lawyers).map(m::index), m.threshold)
            m.recipients.associateWith { if (m.role(it) == 1) client else lawyers.getValue(m.index(it)) }
        }
        val packets = m.recipients.map { i ->
            val p = packet(id, m, m.record(i), cat(byteArrayOf(1, m.role(i).toByte(), m.index(i).toByte(), m.threshold.toByte(),
                m.lawyers.toByte(), m.mode.toByte()), secrets.getValue(i)))
            cat(u16(p.size), p)
        }
        val body = cat(prefix("SDEV", SDEV_TYPE), byteArrayOf(id.profile.toByte(), m.mode.toByte()), java.nio.ByteBuffer.allocate(4).putInt(manifest.size).array(),
            m.bytes, nonce, sealed.copyOfRange(sealed.size - 16, sealed.size), sealed.copyOf(sealed.size - 16), *packets.toTypedArray())
        val envelope = id.signed("SDOC-DOCUMENT-SIGN-v1", body)
        val envelopeHash = sha3(envelope)
        val upload = id.sign(cat(label("SDOC-UPLOAD-v1"), service, caseId, u64(caseRevision), uploadId, envelopeHash))
        val salt = salt(key, m)
        val own = m.recipients.first { m.record(it).same(16, id.device) }
        return arrayOf(envelope, upload, endorsement(id, Opened(m, envelopeHash, salt, commit(salt, contentSDCF)), m.role(own)))
    }

    @JvmStatic fun verifyVersion(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust) {
        identity(identity)
        verified(version, chain(trust))
    }

    @JvmStatic fun openDirect(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust,
                              acceptedShare: NativeAcceptedShare?): Array<ByteArray> {
        val id = identity(identity)
        val chain = chain(trust)
        val envelope = verified(version, chain)
        ensure(envelope.manifest.mode == 2, "La versión no es de apertura directa.")
        val (_, plaintext) = share(id, envelope, version, chain, acceptedShare)
        val (sdcf, commit) = decrypt(id, envelope, version.envelopeHash, plaintext.part(6, 32), true)
        return arrayOf(sdcf, commit)
    }

    // ---- NativeDocuments: joint opening --------------------------------------------------------

    private fun intentMessage(service: ByteArray, caseId: ByteArray, revision: Long, action: ByteArray, intent: Int, requestId: ByteArray) =
        cat(label("SDOC-ACCESS-INTENT-v1"), service, caseId, u64(revision), action, byteArrayOf(intent.toByte()), requestId)

    /** SDAR: prefix ‖ profile ‖ 1 ‖ document ‖ version ‖ H_manifest ‖ distribution ‖ t ‖ N ‖ requester person, device,
     *  key hash ‖ SHA3(SDEV) ‖ request id ‖ temporary X25519 ‖ created ‖ expires (249) ‖ signature. */
    @JvmStatic fun request(identity: Long, service: ByteArray, caseId: ByteArray, permissionRevision: Long, actionId: ByteArray,
                           intent: Int, version: NativeDocumentVersion, trust: NativeDocumentTrust, duration: Long): Array<ByteArray> {
        val id = identity(identity)
        ensure(intent == 1 || intent == 2, "Intención no válida.")
        val envelope = verified(version, chain(trust))
        val m = envelope.manifest
        ensure(m.mode == 1, "La versión no es de apertura conjunta.")
        val (temporaryPrivate, temporaryPublic) = x25519()
        var requestId = random(16)
        while (requestId.all { it.toInt() == 0 }) requestId = random(16)
        val envelopeHash = version.envelopeHash.copyOf()
        val sdar = id.signed("SDOC-ACCESS-REQUEST-SIGN-v1", cat(prefix("SDAR", SDAR_TYPE), byteArrayOf(id.profile.toByte(), 1), m.version39,
            m.distribution, byteArrayOf(m.threshold.toByte(), m.lawyers.toByte()), id.person, id.device, id.keyHash, envelopeHash,
            requestId, temporaryPublic, u64(trust.now), u64(trust.now + duration)))
        val intentMessage = intentMessage(service, caseId, permissionRevision, actionId, intent, requestId)
        val handle = put(openings, Opening(identity, Envelope(version.envelope.copyOf()), envelopeHash, sdar.copyOf(), requestId,
            trust.now + duration, intent, sha3(intentMessage), temporaryPrivate, temporaryPublic))
        return arrayOf(u64(handle), sdar, id.sign(intentMessage))
    }

    /** SDAC: prefix ‖ profile ‖ mode ‖ document ‖ version ‖ H_manifest ‖ distribution ‖ t ‖ N ‖ requester person, device ‖
     *  request id ‖ SHA3(SDAR) ‖ temporary key ‖ SHA3(intent) ‖ expires ‖ created ‖ contributor person, device, key hash ‖
     *  SHA3(source packet) ‖ role ‖ index (347) ‖ HPKE enc ‖ ciphertext (433) ‖ signature. */
    @JvmStatic fun contribute(identity: Long, service: ByteArray, caseId: ByteArray, permissionRevision: Long, intentActionId: ByteArray,
                              intent: Int, intentSignature: ByteArray, signedRequest: ByteArray, version: NativeDocumentVersion,
                              trust: NativeDocumentTrust, approval: Boolean, acceptedShare: NativeAcceptedShare?): ByteArray {
        val id = identity(identity)
        ensure(approval, "Sin aprobación no hay aportación.")
        val chain = chain(trust)
        val envelope = verified(version, chain)
        val m = envelope.manifest
        ensure(m.mode == 1, "La versión no es de apertura conjunta.")
        val sdar = signedRequest.copyOf()
        ensure(sdar.size > 251 && sdar.same(0, prefix("SDAR", SDAR_TYPE)) && sdar[14].toInt() == 1, "Solicitud de acceso no válida.")
        val signature = signatureAt(sdar, 249, sdar.u8(13))
        val requester = device(trust, chain, sdar.part(105, 16))
        ensure(requester.record.same(0, sdar.part(89, 16)) && requester.record.same(32, sdar.part(121, 32)) &&
            spkiProfile(requester.signing.spki) == sdar.u8(13) &&
            verify(requester.signing.spki, cat(label("SDOC-ACCESS-REQUEST-SIGN-v1"), sdar.part(0, 249)), signature), "La firma de la solicitud no es válida.")
        ensure(sdar.same(15, m.version39) && sdar.same(71, m.distribution) && sdar.u8(87) == m.threshold && sdar.u8(88) == m.lawyers &&
            sdar.same(153, version.envelopeHash), "La solicitud no corresponde a esta versión.")
        ensure(trust.now < sdar.longAt(241), "La solicitud ha caducado.")
        val requestId = sdar.part(185, 16)
        val intentMessage = intentMessage(service, caseId, permissionRevision, intentActionId, intent, requestId)
        ensure(verify(requester.signing.spki, intentMessage, intentSignature), "La firma de la intención no es válida.")
        val (source, plaintext) = share(id, envelope, version, chain, acceptedShare)
        val head = cat(prefix("SDAC", SDAC_TYPE), byteArrayOf(id.profile.toByte(), 1), m.version39, m.distribution,
            byteArrayOf(m.threshold.toByte(), m.lawyers.toByte()), sdar.part(89, 32), requestId, sha3(sdar), sdar.part(201, 32),
            sha3(intentMessage), sdar.part(241, 8), u64(trust.now), id.person, id.device, id.keyHash, sha3(source), plaintext.part(1, 2))
        val (enc, sealed) = hpkeSeal(sdar.part(201, 32), cat(label("SDOC-ACCESS-CONTRIBUTION-HPKE-v1"), head), ByteArray(0), plaintext)
        return id.signed("SDOC-ACCESS-CONTRIBUTION-SIGN-v1", cat(head, enc, sealed))
    }

    @JvmStatic fun receive(opening: Long, trust: NativeDocumentTrust, contribution: ByteArray) {
        val o = opening(opening)
        val m = o.envelope.manifest
        val sdac = contribution.copyOf()
        ensure(sdac.size > 435 && sdac.same(0, prefix("SDAC", SDAC_TYPE)), "Aportación no válida.")
        val signature = signatureAt(sdac, 433, sdac.u8(13))
        val chain = chain(trust)
        val contributor = device(trust, chain, sdac.part(265, 16))
        ensure(contributor.record.same(0, sdac.part(249, 16)) && contributor.record.same(32, sdac.part(281, 32)) &&
            spkiProfile(contributor.signing.spki) == sdac.u8(13) &&
            verify(contributor.signing.spki, cat(label("SDOC-ACCESS-CONTRIBUTION-SIGN-v1"), sdac.part(0, 433)), signature),
            "La firma de la aportación no es válida.")
        ensure(sdac.same(15, m.version39) && sdac.same(71, m.distribution) && sdac.same(121, o.requestId) && sdac.same(137, sha3(o.sdar)) &&
            sdac.same(169, o.temporaryPublic) && sdac.same(201, o.intentDigest), "La aportación no es de esta solicitud.")
        val entry = m.byPerson(sdac.part(249, 16))
        ensure(sdac.u8(345) == m.role(entry) && sdac.u8(346) == m.index(entry), "La aportación no corresponde al reparto.")
        val plaintext = hpkeOpen(o.temporaryPrivate, o.temporaryPublic, sdac.part(347, 32),
            cat(label("SDOC-ACCESS-CONTRIBUTION-HPKE-v1"), sdac.part(0, 347)), ByteArray(0), sdac.part(379, 54))
        ensure(plaintext.size == 38 && plaintext.u8(1) == m.role(entry) && plaintext.u8(2) == m.index(entry) &&
            plaintext.u8(5) == 1, "Parte de clave no válida.")
        o.shares[hex(sdac.part(249, 16))] = Triple(m.role(entry), m.index(entry), plaintext.part(6, 32))
    }

    /** [received, client shares (0 or 1), lawyer shares]. */
    @JvmStatic fun progress(opening: Long, trust: NativeDocumentTrust): IntArray {
        val shares = opening(opening).shares.values
        return intArrayOf(shares.size, shares.count { it.first == 1 }, shares.count { it.first == 2 })
    }

    @JvmStatic fun open(opening: Long, trust: NativeDocumentTrust): ByteArray {
        val o = opening(opening)
        val id = identity(o.identity)
        val m = o.envelope.manifest
        ensure(trust.now < o.expires, "La solicitud ha caducado.")
        val client = o.shares.values.firstOrNull { it.first == 1 }
        val lawyers = o.shares.values.filter { it.first == 2 }
        ensure(client != null && lawyers.size >= m.threshold, "Faltan aportaciones para abrir.")
        val firm = Shamir.combine(lawyers.take(m.threshold).associate { it.second to it.third })
        val key = Shamir.combine(mapOf(1 to client!!.third, 2 to firm))
        return decrypt(id, o.envelope, o.envelopeHash, key, o.intent == 1).first
    }

    @JvmStatic fun closeOpening(opening: Long) {
        openings.remove(opening)?.temporaryPrivate?.fill(0)
    }

    // ---- NativeDocuments: endorsements and evidence --------------------------------------------

    @JvmStatic fun endorse(identity: Long, documentId: ByteArray, version: Long, role: Int): ByteArray {
        val id = identity(identity)
        ensure(role == 1 || role == 2, "Papel no válido.")
        val opened = id.opened[slot(documentId, version)] ?: throw IllegalStateException("La apertura de esta versión no está registrada.")
        return endorsement(id, opened, role)
    }

    @JvmStatic fun releaseEndorsement(identity: Long, documentId: ByteArray, version: Long) {
        identities[identity]?.opened?.remove(slot(documentId, version))
    }

    @JvmStatic fun evidenceSalt(identity: Long, documentId: ByteArray, version: Long): ByteArray =
        identity(identity).opened[slot(documentId, version)]?.salt?.copyOf()
            ?: throw IllegalStateException("La apertura de esta versión no está registrada.")

    @JvmStatic fun verifyEndorsement(identity: Long, version: NativeDocumentVersion, trust: NativeDocumentTrust, personId: ByteArray,
                                     signingCertificate: ByteArray, sden: ByteArray): Array<ByteArray> {
        val id = identity(identity)
        val m = Envelope(version.envelope).manifest
        ensure(sha3(version.envelope).contentEquals(version.envelopeHash), "El sobre no coincide con la versión.")
        val chain = chain(trust)
        val signer = chain.certificate(signingCertificate)
        ensure(sden.size > 221 && sden.same(0, prefix("SDEN", SDEN_TYPE)), "Firma de conformidad no válida.")
        val signature = signatureAt(sden, 219, sden.u8(13))
        ensure(sden.same(121, personId) && signer.person.contentEquals(personId) && sden.same(137, signer.device) &&
            sden.same(153, signer.keyHash) && spkiProfile(signer.spki) == sden.u8(13), "La firma de conformidad no es de este firmante.")
        ensure(sden.u8(14) == m.mode && sden.same(15, m.version39) && sden.same(39, version.manifestHash) && sden.same(71, m.distribution) &&
            sden.u8(87) == m.threshold && sden.u8(88) == m.lawyers && sden.same(89, version.envelopeHash), "La firma de conformidad no es de esta versión.")
        ensure(verify(signer.spki, cat(label("SDOC-ENDORSE-SIGN-v1"), sden.part(0, 219)), signature), "La firma de conformidad no es válida.")
        val commit = sden.part(187, 32)
        val same = id.opened[slot(m.document, m.version)]?.commit?.contentEquals(commit) == true
        return arrayOf(commit, byteArrayOf(sden[185], sden[13], if (same) 1 else 0, chain.status(signer, trust.now).toByte()))
    }

    // ---- NativeRecovery ------------------------------------------------------------------------

    @JvmStatic fun hash(bytes: ByteArray): ByteArray = sha3(bytes)

    /** SDBK (162): "SDBK" ‖ 1 ‖ profile ‖ service ‖ person ‖ device ‖ X25519 public ‖ nonce (114) ‖ AES-256-GCM(private) ‖ tag. */
    @JvmStatic fun backup(identity: Long, service: ByteArray): Array<ByteArray> {
        val id = identity(identity)
        ensure(service.size == 32, "Servicio no válido.")
        val secret = random(32)
        val head = cat(label("SDBK"), byteArrayOf(1, id.profile.toByte()), service, id.person, id.device, id.receivingPublic, random(12))
        return arrayOf(cat(head, gcm(true, backupKey(secret), head.part(102, 12), head, id.receivingPrivate)), secret)
    }

    private fun backupKey(secret: ByteArray): ByteArray {
        ensure(secret.size == 32, "El secreto del respaldo debe tener 32 bytes.")
        return hkdf(secret, null, label("SDOC-BACKUP-v1"))
    }

    /** Opens a backup made for service, person and device; returns the private and public receiving keys. */
    private fun unwrap(backup: ByteArray, secret: ByteArray, service: ByteArray, person: ByteArray, device: ByteArray): Pair<ByteArray, ByteArray> {
        ensure(backup.size == 162 && backup.same(0, label("SDBK")) && backup[4].toInt() == 1, "El respaldo SDBK no es válido.")
        ensure(backup.same(6, service) && backup.same(38, person) && backup.same(54, device), "El respaldo es de otro equipo.")
        val private = try { gcm(false, backupKey(secret), backup.part(102, 12), backup.part(0, 114), backup.copyOfRange(114, 162)) }
            catch (e: SecurityException) { fail("El secreto no abre este respaldo.") }
        ensure(x25519Public(private).contentEquals(backup.part(70, 32)), "El respaldo no es coherente.")
        return private to backup.part(70, 32)
    }

    @JvmStatic fun verifyBackup(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray) {
        val id = identity(identity)
        val (private, public) = unwrap(backup, secret, service, id.person, id.device)
        ensure(public.contentEquals(id.receivingPublic) && private.contentEquals(id.receivingPrivate), "El respaldo no es de la clave de este equipo.")
        private.fill(0)
    }

    @JvmStatic fun restoreReceiving(identity: Long, service: ByteArray, backup: ByteArray, secret: ByteArray, sourceDevice: ByteArray,
                                    expectedReceivingPublic: ByteArray): Long {
        val id = identity(identity)
        val (private, public) = unwrap(backup, secret, service, id.person, sourceDevice)
        ensure(public.contentEquals(expectedReceivingPublic), "El respaldo no es de la clave registrada del equipo.")
        return put(recoveries, Recovery(identity, id.person.copyOf(), sourceDevice.copyOf(), private, public))
    }

    @JvmStatic fun closeRecovery(recovery: Long) {
        recoveries.remove(recovery)?.private?.fill(0)
    }

    private val OPERATIONS = mapOf(1 to "SDOC-ENROLL-DECISION-v1", 2 to "SDOC-RECOVERY-GRANT-v1", 3 to "SDOC-DELIVERY-ACK-v1",
        4 to "SDOC-BATCH-COMPLETE-v1", 5 to "SDOC-DEVICE-ACTIVATE-v1")
    private val PAYLOADS = mapOf(1 to setOf(139), 2 to setOf(153, 169), 3 to setOf(80), 4 to setOf(80), 5 to setOf(98))

    @JvmStatic fun sign(identity: Long, service: ByteArray, action: ByteArray, operation: Int, payload: ByteArray, trust: NativeDocumentTrust): ByteArray {
        val id = identity(identity)
        val domain = OPERATIONS[operation] ?: fail("Operación desconocida.")
        ensure(payload.size in PAYLOADS.getValue(operation) && service.size == 32 && action.size == 16, "Datos de la operación no válidos.")
        device(trust, chain(trust), id.device)
        return id.sign(cat(label(domain), byteArrayOf(0), service, action, id.device, payload))
    }

    /** Checks a delivery's evidence: context against manifest and source packet, the source packet's signer and addressee. */
    private fun evidence(item: NativeDeliveryInput, chain: Chain): Pair<Manifest, Packet> {
        val context = item.context
        ensure(context.size == 274, "Contexto de entrega no válido.")
        val m = Manifest(item.manifest.copyOf())
        ensure(context.same(72, m.hash) && context.same(234, sha3(item.sourcePacket)) && context.same(48, m.document) &&
            context.longAt(64) == m.version && context.same(104, m.distribution), "La entrega no corresponde a la versión.")
        val source = signedPacket(item.sourcePacket.copyOf(), item.sourceSigningCertificate, chain, item.sourceAdmittedAt, m)
        val recipient = chain.certificate(item.recipientSigningCertificate)
        ensure(source.recipientPerson.contentEquals(context.part(120, 16)) && source.recipientDevice.contentEquals(context.part(136, 16)) &&
            recipient.device.contentEquals(source.recipientDevice) && recipient.keyHash.contentEquals(source.recipientKeyHash),
            "El paquete de origen no es del equipo de origen.")
        val entry = m.byPerson(context.part(120, 16))
        ensure(source.role == context.u8(232) && source.index == context.u8(233) && source.role == m.role(entry) && source.index == m.index(entry),
            "La entrega no corresponde al reparto.")
        return m to source
    }

    private fun deliveryMessage(service: ByteArray, action: ByteArray, context: ByteArray, packet: ByteArray) =
        cat(label("SDOC-DELIVERY-v1"), service, action, context, sha3(packet))

    @JvmStatic fun deliver(identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, trust: NativeDocumentTrust,
                           recovery: Long): Array<ByteArray> {
        val id = identity(identity)
        val chain = chain(trust)
        val (m, source) = evidence(item, chain)
        val context = item.context.copyOf()
        ensure(context.longAt(266) > trust.now, "El lote de entrega ha caducado.")
        val target = device(trust, chain, context.part(152, 16))
        ensure(target.record.same(0, context.part(120, 16)) && target.record.same(32, context.part(168, 64)), "El equipo destino no coincide.")
        val (private, public) = if (recovery == 0L) {
            ensure(source.recipientDevice.contentEquals(id.device), "El paquete de origen no es de este equipo.")
            id.receivingPrivate to id.receivingPublic
        } else {
            val r = recoveries[recovery] ?: throw IllegalStateException("Respaldo restaurado cerrado o desconocido.")
            ensure(r.identity == identity && r.device.contentEquals(source.recipientDevice) && r.person.contentEquals(id.person),
                "El respaldo restaurado no es del equipo de origen.")
            r.private to r.public
        }
        ensure(chain.certificate(item.recipientReceivingCertificate).x25519.contentEquals(public), "La clave de origen no coincide.")
        val plaintext = source.open(private, public)
        val packet = packet(id, m, target.record, plaintext)
        plaintext.fill(0)
        return arrayOf(packet, id.sign(deliveryMessage(service, action, context, packet)))
    }

    @JvmStatic fun verifyDelivery(identity: Long, service: ByteArray, action: ByteArray, item: NativeDeliveryInput, packet: ByteArray,
                                  signature: ByteArray, trust: NativeDocumentTrust): ByteArray {
        val id = identity(identity)
        val chain = chain(trust)
        val (m, _) = evidence(item, chain)
        val context = item.context
        val delivered = Packet(packet.copyOf())
        val actor = device(trust, chain, delivered.signerDevice)
        signedPacket(delivered.bytes, actor.signing.der, chain, trust.now, m)
        ensure(verify(actor.signing.spki, deliveryMessage(service, action, context, packet), signature), "La firma de la entrega no es válida.")
        ensure(delivered.recipientDevice.contentEquals(id.device) && delivered.recipientPerson.contentEquals(id.person) &&
            delivered.recipientKeyHash.contentEquals(id.keyHash) && context.same(152, id.device) &&
            delivered.role == context.u8(232) && delivered.index == context.u8(233), "La entrega no es para este equipo.")
        delivered.open(id.receivingPrivate, id.receivingPublic).fill(0)
        return sha3(packet)
    }
}
