/*
 * Fallback delivery store: every put throws IllegalStateException via error(), and every read
 * returns null as if nothing was stored.
 */
package org.veltetia.core

/** Store that refuses every write, so it never pretends persistence happened. */
object UnavailableDeliveryStore : DurableDeliveryStore {
    override fun put(
        itemId: String,
        record: ByteArray,
    ): Unit = error("No hay almacenamiento durable configurado para aceptar esta entrega.")

    override fun read(itemId: String): ByteArray? = null
}
