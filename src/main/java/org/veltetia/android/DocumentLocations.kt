package org.veltetia.android

import android.net.Uri

/**
 * Source, destination and folder locations chosen for a document; each is
 * null until picked.
 */
data class DocumentLocations(
    val source: Uri? = null,
    val destination: Uri? = null,
    val folder: Uri? = null,
)
