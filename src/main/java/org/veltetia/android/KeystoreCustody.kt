/*
 * Protects a native identity's exported private keys with an AES-256-GCM key kept in the Android
 * Keystore, which demands strong biometric or device-credential authentication on every use
 * because the timeout is zero. createKey runs once per alias; encryptCipher or decryptCipher then
 * build a cipher that must be authorized before it is handed to seal or open. seal exports the
 * identity and encrypts it into a LocalProfile, while open decrypts it and imports the keys back
 * into a native handle. Both bind version, config and public identity as associated data, so
 * changing any of them makes decryption fail.
 */
package org.veltetia.android

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import java.security.KeyStore

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

import org.veltetia.core.Encoding
import org.veltetia.core.NativeBridge
import org.veltetia.core.ProfileConfig

class KeystoreCustody(private val alias: String) {
    companion object {
        fun forDevice(deviceId: String) = KeystoreCustody("org.veltetia.identity.v1.$deviceId")
    }

    private fun keyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    fun createKey() {
        // Refuses to replace an existing key, since profiles sealed under it would become
        // unreadable.
        check(!keyStore().containsAlias(alias)) {
            "Ya existe una clave local; no se reemplazará."
        }
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        ).setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(true)
            .setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
            .build()
        KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore").run {
            init(spec)
            generateKey()
        }
    }

    /**
     * Throws when the alias holds no secret key, for instance after discardUncommittedKey deleted
     * it.
     */
    fun key(): SecretKey =
        keyStore().getKey(alias, null) as? SecretKey
            ?: error("La clave local ya no está disponible. Se requiere recuperar el dispositivo.")

    internal fun discardUncommittedKey() {
        keyStore().deleteEntry(alias)
    }

    fun encryptCipher(): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // No IV is passed, so the keystore chooses a random 12-byte nonce, which seal stores
            // in the profile.
            init(Cipher.ENCRYPT_MODE, key())
        }

    fun decryptCipher(nonce: ByteArray): Cipher {
        // The nonce must be the 12 bytes stored at seal time; the tag is checked as 128 bits.
        require(nonce.size == CustodyFormat.NONCE_BYTES)
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, nonce))
        }
    }

    fun seal(cipher: Cipher, handle: Long, config: ProfileConfig): LocalProfile {
        val public = NativeBridge.identityPublic(handle)[0]
        val version = CustodyFormat.version(NativeBridge.identityProfile(handle))
        val exported = NativeBridge.identityExport(handle)
        try {
            require(public.size == CustodyFormat.IDENTITY_BYTES)
            require(exported.size == CustodyFormat.privateBytes(version))
            require(cipher.iv.size == CustodyFormat.NONCE_BYTES)
            // Associated data must be added before doFinal; open rebuilds the same context, so any
            // mismatch fails the tag check.
            cipher.updateAAD(CustodyFormat.context(version, config, public))
            val encrypted = cipher.doFinal(exported)
            return LocalProfile(
                version,
                config,
                Encoding.base64(public),
                Encoding.base64(cipher.iv),
                Encoding.base64(encrypted)
            )
        } finally {
            // Zeroes the plaintext keys even when a length check or encryption throws.
            exported.fill(0)
        }
    }

    fun open(cipher: Cipher, profile: LocalProfile): Long {
        profile.validate()
        val version = profile.version
        // Decoding against expected lengths rejects malformed fields before any decryption is
        // attempted.
        val public = Encoding.base64(profile.identity, CustodyFormat.IDENTITY_BYTES)
        val encrypted = Encoding.base64(
            profile.encryptedKeys,
            CustodyFormat.encryptedBytes(version)
        )
        cipher.updateAAD(CustodyFormat.context(version, profile.config, public))
        val exported = cipher.doFinal(encrypted)
        return try {
            require(exported.size == CustodyFormat.privateBytes(version))
            NativeBridge.identityImport(public, exported)
        } finally {
            // Wipes the decrypted keys whether the import succeeds or throws.
            exported.fill(0)
        }
    }
}
