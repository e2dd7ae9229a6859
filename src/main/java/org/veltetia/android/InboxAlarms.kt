package org.veltetia.android

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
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

/*
 * Renders one warning banner for each distinct (document, version) line from InboxAlarms.lines, in
 * that function's sorted order. Each banner's button only invokes openCases, so the caller decides
 * the navigation.
 */
/**
 * Un aviso por cada (expediente · versión) con contenidos distintos; el botón
 * abre la vista de expedientes.
 */
@Composable
fun DivergenceAlarmCards(
    view: DocumentView,
    openCases: () -> Unit,
) {
    InboxAlarms.lines(view).forEach { line ->
        WarningBanner("Contenidos distintos · $line") {
            TextButton(onClick = openCases) { Text("Revisar relaciones") }
        }
    }
}
