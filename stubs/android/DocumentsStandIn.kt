/*
 * Stand-in for the phone's document providers (the storage access framework): a plain content
 * provider over one folder of the host that answers the DocumentsContract URIs and calls (queries
 * of a document or a folder's children, open for read or write, createDocument, deleteDocument),
 * registered with Robolectric's content resolver under its own authority. It is a ContentProvider
 * rather than a DocumentsProvider because Robolectric's resolver queries with the pre-Android-O
 * form, which DocumentsProvider refuses. Document ids are "root" (the folder) and
 * "root/<relative path>". The host class and the tests hand its content URIs (single documents,
 * trees) back as the result of the pickers (OpenDocument, CreateDocument, OpenDocumentTree).
 */
package org.veltetia.stubs.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric

class DocumentsStandIn : ContentProvider() {
    private lateinit var folder: File

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor {
        val id = DocumentsContract.getDocumentId(uri)
        // A tree's children URI (tree/<id>/document/<id>/children) lists the folder.
        return if (uri.pathSegments.lastOrNull() == "children") queryChildDocuments(id, projection) else queryDocument(id, projection)
    }

    override fun getType(uri: Uri): String = mimeOf(file(DocumentsContract.getDocumentId(uri)))

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        openDocument(DocumentsContract.getDocumentId(uri), mode)

    /** DocumentsContract.createDocument and deleteDocument arrive here as calls carrying the URI. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        val uri = checkNotNull(extras?.getParcelable(DocumentsContract.EXTRA_URI, Uri::class.java)) { "No document URI" }
        val id = DocumentsContract.getDocumentId(uri)
        return when (method) {
            "android:createDocument" -> {
                val created = createDocument(id, extras.getString(Document.COLUMN_MIME_TYPE)!!, extras.getString(Document.COLUMN_DISPLAY_NAME)!!)
                val result = if (DocumentsContract.isTreeUri(uri)) {
                    DocumentsContract.buildDocumentUriUsingTree(uri, created)
                } else {
                    DocumentsContract.buildDocumentUri(AUTHORITY, created)
                }
                Bundle().apply { putParcelable(DocumentsContract.EXTRA_URI, result) }
            }
            "android:deleteDocument" -> { deleteDocument(id); Bundle() }
            else -> throw UnsupportedOperationException(method)
        }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException("insert")

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int =
        throw UnsupportedOperationException("update")

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = throw UnsupportedOperationException("delete")

    private fun queryDocument(documentId: String, projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: COLUMNS).apply { describe(this, documentId) }

    private fun queryChildDocuments(parentDocumentId: String, projection: Array<String>?): Cursor =
        MatrixCursor(projection ?: COLUMNS).apply {
            file(parentDocumentId).listFiles()?.sortedBy { it.name }?.forEach { describe(this, "$parentDocumentId/${it.name}") }
        }

    private fun openDocument(documentId: String, mode: String): ParcelFileDescriptor {
        val file = file(documentId)
        if (file.isDirectory) throw FileNotFoundException("$documentId is a folder")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun createDocument(parentDocumentId: String, mimeType: String, displayName: String): String {
        val parent = file(parentDocumentId)
        if (!parent.isDirectory) throw FileNotFoundException("$parentDocumentId is not a folder")
        // As providers do, a name already taken gets a " (n)" suffix before its extension.
        var name = displayName
        var n = 1
        while (File(parent, name).exists()) {
            name = displayName.substringBeforeLast('.') + " (${n++})" +
                (if ('.' in displayName) "." + displayName.substringAfterLast('.') else "")
        }
        val created = File(parent, name)
        val made = if (mimeType == Document.MIME_TYPE_DIR) created.mkdir() else created.createNewFile()
        if (!made) throw FileNotFoundException("Could not create $name")
        return "$parentDocumentId/$name"
    }

    private fun deleteDocument(documentId: String) {
        if (documentId == ROOT || !file(documentId).deleteRecursively()) throw FileNotFoundException(documentId)
    }

    private fun describe(cursor: MatrixCursor, documentId: String) {
        val file = file(documentId)
        if (!file.exists()) throw FileNotFoundException(documentId)
        val row = cursor.newRow()
        row.add(Document.COLUMN_DOCUMENT_ID, documentId)
        row.add(Document.COLUMN_DISPLAY_NAME, file.name)
        row.add(OpenableColumns.SIZE, if (file.isFile) file.length() else null)
        row.add(Document.COLUMN_MIME_TYPE, mimeOf(file))
        row.add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
        row.add(
            Document.COLUMN_FLAGS,
            Document.FLAG_SUPPORTS_DELETE or
                if (file.isDirectory) Document.FLAG_DIR_SUPPORTS_CREATE else Document.FLAG_SUPPORTS_WRITE,
        )
    }

    private fun file(documentId: String): File {
        if (documentId == ROOT) return folder
        require(documentId.startsWith("$ROOT/")) { "Unknown document $documentId" }
        val file = File(folder, documentId.removePrefix("$ROOT/")).canonicalFile
        if (!file.path.startsWith(folder.path + File.separator)) throw FileNotFoundException(documentId)
        return file
    }

    companion object {
        const val AUTHORITY = "org.veltetia.stubs.documents"
        private const val ROOT = "root"
        private val COLUMNS = arrayOf(
            Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE,
            Document.COLUMN_MIME_TYPE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS,
        )

        @Volatile
        private var installed: DocumentsStandIn? = null

        /** Registers the provider over [folder] with the running application's content resolver. */
        fun install(folder: File) {
            val provider = Robolectric.buildContentProvider(DocumentsStandIn::class.java).create(AUTHORITY).get()
            provider.folder = folder.canonicalFile
            installed = provider
        }

        private fun idOf(file: File): String {
            val top = checkNotNull(installed) { "Documents stand-in not installed" }.folder
            val path = file.canonicalFile
            if (path == top) return ROOT
            require(path.path.startsWith(top.path + File.separator)) { "$file is outside ${top.path}" }
            return ROOT + "/" + path.path.removePrefix(top.path + File.separator).replace(File.separatorChar, '/')
        }

        /** The content URI of a single document, as OpenDocument and CreateDocument return it. */
        fun documentUri(file: File): Uri = DocumentsContract.buildDocumentUri(AUTHORITY, idOf(file))

        /** The tree URI of a folder, as OpenDocumentTree returns it. */
        fun treeUri(dir: File): Uri = DocumentsContract.buildTreeDocumentUri(AUTHORITY, idOf(dir))

        private fun mimeOf(file: File): String =
            if (file.isDirectory) {
                Document.MIME_TYPE_DIR
            } else {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
                    ?: "application/octet-stream"
            }
    }
}
