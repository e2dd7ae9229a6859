package org.veltetia.core

/**
 * Estado de la firma de un firmante para mostrar al usuario. [signed] y
 * [verified] son los datos del servidor; los demás son opcionales.
 */
data class EndorsementSignerInfo(
    val personId: String,
    /** Rol declarado en la versión ("client" o "lawyer"). */
    val role: String,
    val signed: Boolean,
    val verified: Boolean,
    val signatureProfile: Int? = null,
    val deviceId: String? = null,
    val serverTime: Long? = null,
    /** ¿La firma presentada coincide con la local? null = sin comprobación posible. */
    val matchesLocal: Boolean? = null,
    /** Nombre mostrable del firmante; nunca es identidad verificada. */
    val displayName: String? = null,
    /** Estado del certificado firmante, si se conoce. */
    val certificateStatus: Int? = null,
)
