package org.veltetia.core

/** The accepted length bounds of an export password, in bytes. */
internal val EXPORT_PASSWORD_BYTES = 12..1024
