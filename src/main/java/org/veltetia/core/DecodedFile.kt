package org.veltetia.core

/** Archivo descifrado: nombre, tipo MIME y contenido. */
class DecodedFile(val name: String, val mime: String, val bytes: ByteArray)
