/*
 * Name, MIME type, byte size and optional text preview of a held file.
 */
package org.veltetia.core

data class OpenedFileInfo(
    val name: String,
    val mime: String,
    val size: Int,
    val previewText: String? = null,
)
