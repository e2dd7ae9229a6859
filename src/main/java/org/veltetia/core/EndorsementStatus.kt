package org.veltetia.core

/** Estado de la conformidad de una versión del documento. */
data class EndorsementStatus(
    val documentId: String,
    val version: Long,
    /** Modo de reparto que acordó la versión. */
    val sharingMode: String,
    val signers: List<EndorsementSignerInfo>,
    /** Verificadas las dos firmas de esta versión. */
    val completeVerified: Boolean,
    /** Al usuario actual le toca firmar. */
    val canSign: Boolean,
    /** Por qué no se puede mostrar el estado; null si no hay problema. */
    val problem: String? = null,
    /** Aviso no bloqueante del certificado de firma; null si no toca. */
    val certificateNotice: String? = null,
    /** Hay versiones vivas que reparten de forma divergente. */
    val divergence: Boolean = false,
    /** El reparto no coincide con el modo resuelto. */
    val modeMismatch: Boolean = false,
)
