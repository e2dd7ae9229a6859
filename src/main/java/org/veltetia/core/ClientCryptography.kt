package org.veltetia.core

/**
 * Proveedor criptográfico que agrupa los dominios expuestos por la librería.
 *
 * @property identity operaciones de identidad.
 * @property documents operaciones de documento.
 * @property recovery operaciones de sobre y recuperación.
 */
data class ClientCryptography(
    val identity: IdentityCryptography = JniIdentityCryptography,
    val documents: DocumentCryptography = JniDocumentCryptography,
    val recovery: RecoveryCryptography = JniRecoveryCryptography,
)
