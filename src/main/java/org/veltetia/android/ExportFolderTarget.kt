/*
 * Sets the contract for an export destination: a caller creates a folder by name and then writes
 * named byte entries into it. Failures surface as IOException.
 */
package org.veltetia.android

import java.io.FileNotFoundException
import java.io.IOException

/** Destino de una exportación: crea una carpeta y escribe en ella sus entradas. */
interface ExportFolderTarget {
    @Throws(IOException::class)
    fun createFolder(name: String)

    @Throws(FileNotFoundException::class)
    fun deleteFolder(): Boolean

    @Throws(IOException::class)
    fun writeEntry(name: String, bytes: ByteArray)
}
