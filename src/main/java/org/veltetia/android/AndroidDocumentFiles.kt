/*
 * Holds the user's chosen source, destination and folder URIs and moves bytes through the content
 * resolver. The selections live in a StateFlow that callers observe. readSource, export and
 * writeFolder each run under a ticket from the TransferGate: streams go through gate.useStream and
 * every read or chunked write first checks gate.current(ticket), so a transfer stops once its
 * ticket is no longer current. writeFolder passes a ProviderFolder, which implements folder
 * creation, entry writes and deletion through DocumentsContract, to writeExportFolder.
 */
package org.veltetia.android

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.veltetia.core.FileContent

internal class AndroidDocumentFiles(context: Context) {
    private val resolver: ContentResolver = context.applicationContext.contentResolver
    private val mutableLocations = MutableStateFlow(DocumentLocations())
    private val gate = TransferGate()
    val locations: StateFlow<DocumentLocations> = mutableLocations

    /**
     * A null Uri leaves the current selection unchanged; selectDestination and selectFolder behave
     * the same way.
     */
    fun selectSource(uri: Uri?) {
        uri?.let { mutableLocations.value = mutableLocations.value.copy(source = it) }
    }

    fun selectDestination(uri: Uri?) {
        uri?.let { mutableLocations.value = mutableLocations.value.copy(destination = it) }
    }

    fun selectFolder(uri: Uri?) {
        uri?.let { mutableLocations.value = mutableLocations.value.copy(folder = it) }
    }

    fun clearSource() {
        mutableLocations.value = mutableLocations.value.copy(source = null)
    }

    fun cancelIo() {
        gate.cancel()
    }

    /**
     * Taken before the export bytes are prepared; export then requires the same ticket to still be
     * current before touching the destination.
     */
    fun exportTicket(): Long = gate.ticket()

    fun readSource(): SelectedAndroidFile {
        val uri = checkNotNull(mutableLocations.value.source) { "Seleccione un archivo." }
        val ticket = gate.ticket()
        val name = checkNotNull(
            resolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { cursor ->
                require(cursor.moveToFirst()) { "No se pudo consultar el nombre del archivo." }
                cursor.getString(DISPLAY_NAME_COLUMN)
            },
        ) { "El proveedor no proporcionó un nombre de archivo." }
        // One byte past the accepted size, so an oversized source fills the buffer completely.
        val buffer = ByteArray(FileContent.MAX_PLAINTEXT_BYTES + 1)
        return try {
            val count = gate.useStream(checkNotNull(resolver.openInputStream(uri)), ticket) { input ->
                var total = 0
                // Ends at end of stream or when the buffer is full; a zero-byte read is treated as
                // an error rather than looping forever.
                while (total < buffer.size) {
                    check(gate.current(ticket)) { "Lectura cancelada al bloquear la aplicación." }
                    val read = input.read(buffer, total, buffer.size - total)
                    if (read == -1) break
                    check(read > 0) { "El proveedor interrumpió la lectura." }
                    total += read
                }
                total
            }
            // Example: a 16,777,200-byte file reads to 16,777,200 and passes, while any larger one
            // fills all 16,777,201 bytes and is refused without reading past the buffer.
            require(count in 0..FileContent.MAX_PLAINTEXT_BYTES) { "Archivo demasiado grande." }
            // Only this trimmed copy leaves the method; it is zeroed if validation throws, and the
            // finally block zeroes the full buffer in every case.
            val bytes = buffer.copyOf(count)
            try {
                // Name and MIME type come from FileContent.validate, not straight from the
                // provider.
                val metadata = FileContent.validate(name, bytes)
                SelectedAndroidFile(metadata.name, metadata.mime, bytes)
            } catch (error: Throwable) {
                bytes.fill(0)
                throw error
            }
        } finally {
            buffer.fill(0)
        }
    }

    fun export(ticket: Long, bytes: ByteArray) {
        check(gate.current(ticket)) { EXPORT_CANCELLED }
        val destination = checkNotNull(mutableLocations.value.destination) {
            "Elija un destino antes de abrir."
        }
        // Cleared before writing, so each chosen destination serves at most one export, even if
        // the write fails.
        mutableLocations.value = mutableLocations.value.copy(destination = null)
        // Mode "wt" truncates, so a shorter export leaves no old trailing bytes.
        gate.useStream(checkNotNull(resolver.openOutputStream(destination, "wt")), ticket) { output ->
            var offset = 0
            while (offset < bytes.size) {
                check(gate.current(ticket)) {
                    EXPORT_CANCELLED
                }
                // Chunks let the ticket be checked between writes; 20,000 bytes go out as 8,192,
                // 8,192 and 3,616.
                val count = minOf(EXPORT_CHUNK_BYTES, bytes.size - offset)
                output.write(bytes, offset, count)
                offset += count
            }
            output.flush()
        }
    }

    fun writeFolder(ticket: Long, folderName: String, entries: Map<String, ByteArray>) {
        val tree = checkNotNull(mutableLocations.value.folder) {
            "Elija una carpeta de exportación antes de desbloquear."
        }
        // Names are validated and at least one entry required before anything is created.
        require(ExportNames.validEntry(folderName))
        require(entries.isNotEmpty() && entries.keys.all(ExportNames::validEntry))
        writeExportFolder(gate, ticket, ProviderFolder(tree, ticket), folderName, entries)
    }

    private inner class ProviderFolder(
        private val tree: Uri,
        private val ticket: Long,
    ) : ExportFolderTarget {
        /**
         * Set by createFolder; writeEntry requires it, and deleteFolder treats null as nothing to
         * remove.
         */
        private var folder: Uri? = null

        override fun createFolder(name: String) {
            // createDocument needs the document URI of the tree's root, not the tree URI itself.
            val root = DocumentsContract.buildDocumentUriUsingTree(
                tree,
                DocumentsContract.getTreeDocumentId(tree),
            )
            folder = DocumentsContract.createDocument(
                resolver,
                root,
                DocumentsContract.Document.MIME_TYPE_DIR,
                name,
            ) ?: throw IOException("The provider did not create the folder.")
        }

        override fun writeEntry(name: String, bytes: ByteArray) {
            val uri = DocumentsContract.createDocument(
                resolver,
                checkNotNull(folder),
                entryMime(name),
                name,
            ) ?: throw IOException("The provider did not create a file.")
            // A provider may return a document whose display name differs from the one requested;
            // that counts as failure instead of writing under another name.
            if (displayName(uri) != name) throw IOException("The provider renamed an exported file.")
            val stream = resolver.openOutputStream(uri, "w")
                ?: throw IOException("The provider did not open a file.")
            gate.useStream(stream, ticket) { output ->
                var offset = 0
                while (offset < bytes.size) {
                    check(gate.current(ticket)) { EXPORT_CANCELLED }
                    val count = minOf(EXPORT_CHUNK_BYTES, bytes.size - offset)
                    output.write(bytes, offset, count)
                    offset += count
                }
                output.flush()
            }
        }

        override fun deleteFolder(): Boolean {
            // Returns true when no folder was created, since there is nothing to clean up.
            val uri = folder ?: return true
            return DocumentsContract.deleteDocument(resolver, uri)
        }
    }

    /**
     * Locale.ROOT keeps the lookup independent of the device locale; "Report.PDF" looks up "pdf",
     * and a name without an extension gets DEFAULT_ENTRY_MIME.
     */
    private fun entryMime(name: String): String {
        val extension = name.substringAfterLast('.', "")
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
            ?: DEFAULT_ENTRY_MIME
    }

    /**
     * Null when the provider returns no cursor or no row, which then fails the name comparison in
     * writeEntry.
     */
    private fun displayName(uri: Uri): String? =
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { cursor -> if (cursor.moveToFirst()) cursor.getString(DISPLAY_NAME_COLUMN) else null }
}

private const val DISPLAY_NAME_COLUMN = 0
private const val EXPORT_CHUNK_BYTES = 8 * 1024
private const val DEFAULT_ENTRY_MIME = "application/octet-stream"
