package org.veltetia.android

import org.veltetia.core.CryptoTrace
import org.veltetia.core.IdentityTrace
import org.veltetia.core.NativeBridge
import org.veltetia.core.TraceField
import org.veltetia.core.TraceFlow

/** The labeled trace steps of the local-custody operations: each step runs
 *  its block and describes the block's result as trace fields. */
internal object CustodyTrace {

    private const val SEAL_PRIMITIVE = "AES-256-GCM \u00b7 Android Keystore"
    private const val SEAL_STANDARD = ""

    /** Generate both key pairs (ALTA). The public keys are read back from the
     *  returned handle; if that fails, only the private key fields are shown. */
    fun generate(
        trace: CryptoTrace,
        profile: Int,
        publicKeys: (Long) -> Array<ByteArray> = NativeBridge::identityPublic,
        block: () -> Long,
    ): Long = trace.measure(
        TraceFlow.ALTA,
        "Generar pares de firma y acuerdo",
        generationPrimitive(profile),
        generationStandard(profile),
        { id: Long ->
            runCatching { publicKeys(id) }.fold(
                onSuccess = { generated(profile, it) },
                onFailure = { unreadable(profile) },
            )
        },
        block,
    )

    /** Seal the fresh profile in the Android Keystore under AES-256-GCM (ALTA). */
    fun seal(
        trace: CryptoTrace,
        block: () -> LocalProfile,
    ): LocalProfile = trace.measure(
        TraceFlow.ALTA,
        "Proteger con K_local",
        SEAL_PRIMITIVE,
        SEAL_STANDARD,
        { local: LocalProfile -> sealed(local.version) },
        block,
    )

    /** Unseal the local custody of [version] (SESION). */
    fun open(
        trace: CryptoTrace,
        version: Int,
        block: () -> Long,
    ): Long = trace.measure(
        TraceFlow.SESION,
        "Desbloquear con K_local",
        SEAL_PRIMITIVE,
        SEAL_STANDARD,
        { _: Long -> opened(version) },
        block,
    )

    /** The primitive line an identity generation runs under, following the
     *  selected profile. */
    fun generationPrimitive(profile: Int): String =
        IdentityTrace.scheme(profile) + ""

    fun generationStandard(profile: Int): String =
        if (profile == 2) "" else ""

    /** The public keys at indices 1 and 2 of [keys], plus both private keys
     *  by size. */
    fun generated(profile: Int, keys: Array<ByteArray>): List<TraceField> =
        IdentityTrace.publicKeyFields(keys[1], keys[2]) +
            IdentityTrace.privateKeyFields(profile)

    /** The public keys could not be read back. */
    fun unreadable(profile: Int): List<TraceField> =
        listOf(TraceField.Text("Públicas", "no disponibles")) +
            IdentityTrace.privateKeyFields(profile)

    fun sealed(version: Int): List<TraceField> = listOf(
        TraceField.Hidden("K_local", 32),
        TraceField.Text("Custodia", "AES-256 en Android Keystore; K_local no sale de él"),
        TraceField.Text("", "biometría fuerte o credencial del dispositivo"),
        TraceField.Hidden("Privadas", CustodyFormat.privateBytes(version)),
        TraceField.Text("GCM", "nonce 12 B del Keystore · etiqueta 16 B · custodia v$version"),
    )

    fun opened(version: Int): List<TraceField> = listOf(
        TraceField.Hidden("K_local", 32),
        TraceField.Check("Etiqueta GCM válida", true),
        TraceField.Hidden("Privadas", CustodyFormat.privateBytes(version)),
    )
}
