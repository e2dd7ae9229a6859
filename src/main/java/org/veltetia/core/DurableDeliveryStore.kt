/*
 * Interface for storing and reading delivery records as raw bytes by item id.
 */
package org.veltetia.core

interface DurableDeliveryStore {
    fun put(itemId: String, record: ByteArray)
    /**
     * A null return is how the interface allows for an item with no record.
     */
    fun read(itemId: String): ByteArray?
}
