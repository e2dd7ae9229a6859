package org.veltetia.android

/** Insignia de endoso con texto, tono y descripción opcional. */
internal data class EndorsementBadge(
    val text: String,
    val tone: BadgeTone,
    val description: String? = null,
)
