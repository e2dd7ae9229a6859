package org.veltetia.android

import org.veltetia.core.DocumentView

/**
 * Alarmas de divergencia: una línea por cada (documento, versión) con alarma
 * de endoso, compuesta con `DocumentLabels.version`.
 */
object InboxAlarms {
    /** Una línea por (documento, versión) distinta, orden estable. */
    fun lines(view: DocumentView): List<String> =
        view.endorsementAlarms.map { it.documentId to it.version }.distinct()
            .sortedWith(compareBy({ it.first }, { it.second }))
            .map { (documentId, version) ->
                DocumentLabels.version(documentId, version, view.documents, view.cases)
            }
}
