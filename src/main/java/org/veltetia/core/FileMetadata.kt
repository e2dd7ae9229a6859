package org.veltetia.core

/** File name, media type and size in bytes. */
data class FileMetadata(
    val name: String,
    val mime: String,
    val size: Int,
)
