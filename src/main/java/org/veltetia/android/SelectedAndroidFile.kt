/*
 * A picked file's name, MIME type and bytes; closing zeroes the array in place.
 */
package org.veltetia.android

internal class SelectedAndroidFile(val name: String, val mime: String, val bytes: ByteArray) : AutoCloseable {
    override fun close() = bytes.fill(0)
}
