package org.veltetia.core

/** Dispositivo de una persona según el servidor, con las claves de sus certificados. */
data class ManagedDevice(
    val id: String,
    val personId: String,
    val label: String,
    val deviceClass: String,
    val state: String,
    val signingKeyHash: String,
    val receivingPublicKey: String,
)
