/*
 * Holds at most one decrypted file and pushes view changes through update as that file is decoded,
 * authenticated, exported, rotated or cleared. decode turns the encoded file that an opening
 * returns into a name, a MIME type and content. hold stores the file in current, and finish or
 * showDirect publish its details to the view. export, rotate and clear then act on current.
 * Plaintext buffers are zeroed once they are no longer needed.
 */
package org.veltetia.core

import kotlinx.serialization.json.JsonObject

internal class OpenedFiles(
    private val identity: Long,
    private val http: DocumentHttp,
    private val update: ((DocumentView) -> DocumentView) -> Unit,
    private val cryptography: DocumentCryptography,
) {
    var current: LocalOpenedFile? = null
        private set

    /**
     * The input is zeroed in finally even when decoding throws.
     */
    fun decode(content: ByteArray): DecodedFile {
        val triple = try {
            cryptography.fileDecode(content)
        } finally {
            content.fill(0)
        }
        // Only the content array escapes into DecodedFile and the name and MIME bytes are zeroed;
        // if validation throws, retained is still null, so all three arrays are wiped.
        var retained: ByteArray? = null
        try {
            require(triple.size == 3)
            val name = triple[0].decodeToString(throwOnInvalidSequence = true)
            val mime = triple[1].decodeToString(throwOnInvalidSequence = true)
            val checked = FileContent.validate(name, triple[2], mime)
            retained = triple[2]
            return DecodedFile(checked.name, checked.mime, triple[2])
        } finally {
            triple.forEach { item -> if (item !== retained) item.fill(0) }
        }
    }

    fun hold(file: LocalOpenedFile) {
        // Only one file may be held; the previous one must be cleared first, otherwise
        // IllegalStateException is thrown.
        check(current == null) { "Cierre el archivo abierto." }
        current = file
    }

    fun finish(file: LocalOpenedFile): JsonObject {
        val request = checkNotNull(file.pendingRequest)
        val action = checkNotNull(file.completionAction)
        val body = """{"document_authenticated":true}""".encodeToByteArray()
        // If the completion POST fails, the request's state is fetched; when it already reads
        // completed, that state is used as the result, so a completion whose response was lost
        // still succeeds.
        val result = try {
            http.json(
                "POST",
                "/access-requests/$request/completion",
                body,
                action,
            )
        } catch (failure: HttpFailure) {
            val state = http.json("GET", "/access-requests/$request")
            if (state.text("state") != "completed") throw failure
            state
        }
        // The answer must name the same request and show completed; otherwise require throws
        // before the file or the view changes.
        require(result.id("request_id") == request && result.text("state") == "completed")
        file.pendingRequest = null
        // Intent rotate marks the file as rotatable; any other intent is shown as an ordinary
        // authenticated open.
        val rotation = file.intent == "rotate"
        val message = if (rotation) {
            "Archivo autenticado para rotación. Elija receptores de la política vigente y publique."
        } else {
            "Archivo autenticado. Exportar crea una copia local en claro."
        }
        update {
            it.copy(
                selectedRequest = AccessResponses.item(result),
                pendingRequestId = null,
                opened = info(file),
                canOpen = false,
                canRotateOpened = rotation,
                openedVersion = OpenedVersion(
                    file.documentId,
                    file.version,
                    file.intent,
                    "joint",
                ),
                message = message,
            )
        }
        return result
    }

    fun showDirect(file: LocalOpenedFile) {
        // Direct mode has no access request, so no request stays selected and the opened version is
        // tagged direct instead of joint.
        check(file.pendingRequest == null && file.intent == "open")
        update {
            it.copy(
                selectedRequest = null,
                pendingRequestId = null,
                opened = info(file),
                canOpen = false,
                canRotateOpened = false,
                openedVersion = OpenedVersion(file.documentId, file.version, file.intent, "direct"),
                message = "Archivo autenticado en modo directo. Exportar crea una copia local en claro.",
            )
        }
    }

    /**
     * A text preview is built only for open intent; rotation files show only name, MIME type and
     * size.
     */
    private fun info(file: LocalOpenedFile) = OpenedFileInfo(
        file.name,
        file.mime,
        file.bytes.size,
        if (file.intent == "open") FileContent.textPreview(file.mime, file.bytes) else null,
    )

    /**
     * The callback receives the plaintext bytes, and the held copy stays in memory until clear.
     */
    fun export(write: (String, String, ByteArray) -> Unit) {
        val file = checkNotNull(current)
        check(file.pendingRequest == null)
        require(file.intent == "open") { "La autorización de rotación sólo permite volver a cifrar el archivo." }
        write(file.name, file.mime, file.bytes)
        update { it.copy(message = "Copia local exportada. Su custodia queda fuera del almacén cifrado.") }
    }

    /**
     * Returns true only when a file is held, its request is still pending and now has reached
     * expires.
     */
    fun completionExpired(now: Long): Boolean {
        val file = current ?: return false
        return file.pendingRequest != null && now >= file.expires
    }

    /**
     * The endorsement in the view is dropped only when a file was actually held, and it is
     * released through cryptography only for open intent.
     */
    fun clear(pendingRequestId: String?) {
        val removed = current
        removed?.bytes?.fill(0)
        current = null
        update {
            it.copy(
                pendingRequestId = pendingRequestId,
                opened = null,
                canRotateOpened = false,
                openedVersion = null,
                endorsement = if (removed != null) null else it.endorsement,
            )
        }
        if (removed != null && removed.intent == "open") {
            release(removed.documentId, removed.version)
        }
    }

    fun release(documentId: String, version: Long) {
        cryptography.releaseEndorsement(identity, Encoding.hex(documentId, 16), version)
    }
    /**
     * The case id is available only for a rotate-intent file that has no request pending.
     */
    fun rotationCase(): String {
        val file = checkNotNull(current)
        require(file.pendingRequest == null && file.intent == "rotate")
        return file.caseId
    }

    fun rotate(pendingRequestId: String?, publish: (String, Long, String, String, String, ByteArray) -> Unit) {
        val file = checkNotNull(current)
        require(file.pendingRequest == null && file.intent == "rotate")
        // clear runs in finally, so the plaintext is wiped and the view is reset whether publish
        // succeeds or throws.
        try {
            publish(file.documentId, file.version, file.caseId, file.name, file.mime, file.bytes)
        } finally {
            clear(pendingRequestId)
        }
    }

}
