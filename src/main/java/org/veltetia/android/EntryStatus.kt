/*
 * Models each state of the invitation entry surface. Because the interface is sealed, a when over
 * EntryStatus must cover every case listed here. Only Valid carries a parsed Invitation, and only
 * Invalid carries a reason.
 */
package org.veltetia.android

import org.veltetia.core.Invitation

/** Estado operativo de la superficie de entrada de invitación. */
sealed interface EntryStatus {
    data object Empty : EntryStatus
    data object ScannerPreparing : EntryStatus
    /** El escáner no está disponible. */
    data object ScannerUnavailable : EntryStatus
    /** Una invitación leída, con su etiqueta para mostrar. */
    data class Valid(val invitation: Invitation, val label: String) : EntryStatus
    /** El texto no representa una invitación válida; reason indica el motivo. */
    data class Invalid(val reason: String) : EntryStatus
    /** No hay una invitación activa. */
    data object NoInvitation : EntryStatus
}
