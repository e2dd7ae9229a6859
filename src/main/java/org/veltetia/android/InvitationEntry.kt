/*
 * Holds the invitation field on the activate screen as an immutable value whose status is worked
 * out from its text. Typing, pasting, scanning and restoring after recreation all end in typed,
 * which runs check and so the codec on the new text. Paste and scan outcomes that bring no usable
 * text change only the status and keep the text. Companion helpers line the field up with the
 * view-model's IntakeState. They also give the abbreviated display text, the single feedback
 * message and the actions to offer.
 */
package org.veltetia.android

import androidx.compose.runtime.saveable.Saver
import org.veltetia.core.ClientProblem
import org.veltetia.core.Invitation
import org.veltetia.core.InvitationCodec

/**
 * The invitation field on the activate screen, held as text.
 *
 * What the user types and what arrives from the clipboard or the scanner all
 * go through [typed], so the status is always derived from [text] by the codec.
 */
data class InvitationEntry(
    val text: String = "",
    val status: EntryStatus = EntryStatus.Empty,
) {
    /** The invitation the text decodes to, if it is valid. */
    val invitation: Invitation?
        get() = (status as? EntryStatus.Valid)?.invitation

    /** The entry once [value] is the thing to act on. */
    fun typed(value: String): InvitationEntry = InvitationEntry(value, check(value))

    /**
     * The clipboard as one action: the pasted text becomes the invitation to
     * act on, exactly as if it had been typed. Scheme-less text is reported
     * without touching the field.
     */
    fun pasted(clipboard: String): InvitationEntry {
        // Trimming comes first so that stray spaces or newlines around copied text do not fail the
        // scheme test, and the trimmed text is what gets decoded.
        val text = clipboard.trim()
        // Clipboard text without the scheme changes only the status, so whatever was already in
        // the field survives a wrong paste.
        if (!text.startsWith(SCHEME)) return copy(status = EntryStatus.NoInvitation)
        return typed(text)
    }

    /** The scan as one action: a code is an invitation typed by a camera. */
    internal fun scanned(result: ScanResult): InvitationEntry = when (result) {
        is ScanResult.Code -> if (result.raw.isBlank()) {
            // A blank code never reaches the codec; the current text stays and only the status
            // becomes invalid.
            copy(status = EntryStatus.Invalid(NOT_INVITATION))
        } else {
            typed(result.raw.trim())
        }
        // Backing out of the scanner is not an answer about the field.
        ScanResult.Cancelled -> this
        // Both scanner problems keep the text and replace the status with a notice that message
        // turns into a fixed line.
        ScanResult.Unavailable -> copy(status = EntryStatus.ScannerUnavailable)
        ScanResult.Preparing -> copy(status = EntryStatus.ScannerPreparing)
    }

    /** The field wiped: there is no invitation left to act on. */
    fun cleared(): InvitationEntry = InvitationEntry()

    /** What the field shows: a valid invitation only in abbreviated form. */
    fun shown(): String =
        if (status is EntryStatus.Valid) abbreviate(text) else text

    /** The moves offered for the state the field is in. */
    fun actions(): List<FieldAction> = buildList {
        // Paste and scan are offered only while no valid invitation is held: valid text yields
        // just [CLEAR], while an untouched field yields [PASTE, SCAN].
        if (status !is EntryStatus.Valid) {
            add(FieldAction.PASTE)
            add(FieldAction.SCAN)
        }
        // Clear is offered for any non-empty text, valid or not.
        if (text.isNotEmpty()) add(FieldAction.CLEAR)
    }

    companion object {
        /** Every invitation begins with this; clipboard text must too, to be taken. */
        const val SCHEME = "sdoc://"

        /** The clipboard held something that is not an invitation. */
        const val CLIPBOARD_NOT_INVITATION = "El portapapeles no tiene una invitación"

        /** A scanned code carried no text. */
        const val NOT_INVITATION = "No es una invitación de Secure Documents."

        /** The scanner is not available. */
        const val SCANNER_MISSING = "Escáner no disponible; use la cámara del sistema"

        /** The scanner is not ready yet. */
        const val SCANNER_PREPARING = "Preparando el escáner; inténtelo de nuevo en un momento"

        /** How many trailing characters the abbreviated form keeps. */
        private const val TAIL = 4

        /** The text is saved; the status is derived from it again on restore. */
        val Saver: Saver<InvitationEntry, String> = Saver(
            save = { it.text },
            restore = { InvitationEntry().typed(it) },
        )

        /** What to say about a piece of text that arrived from somewhere else. */
        fun check(value: String): EntryStatus {
            // Blank or whitespace-only text counts as Empty rather than Invalid, so message gives
            // no feedback line for it.
            if (value.isBlank()) return EntryStatus.Empty
            // Decoding failures never escape check: they become an Invalid status.
            val invitation = try {
                InvitationCodec.decode(value)
            } catch (problem: ClientProblem) {
                // A ClientProblem's own message is shown, and a generic text is used when it has
                // none.
                return EntryStatus.Invalid(problem.message ?: InvitationIntake.DAMAGED)
            } catch (_: Exception) {
                return EntryStatus.Invalid(InvitationIntake.DAMAGED)
            }
            // The label prefers the invitation's name and falls back to the host of its api.
            return EntryStatus.Valid(invitation, invitation.name ?: InvitationIntake.host(invitation.api))
        }

        /**
         * What the field shows for a pending [state]: a pending invitation
         * other than the field's own is encoded back into the field.
         */
        fun shown(entry: InvitationEntry, state: IntakeState): InvitationEntry {
            // If the view-model holds an invitation that differs from the one the field decodes
            // to, the field is rebuilt from that invitation's encoding.
            val pending = pending(state)
            if (pending != null && pending != entry.invitation) {
                // If encoding throws, the empty string yields an empty entry instead of a failure.
                return InvitationEntry().typed(
                    runCatching { InvitationCodec.encode(pending) }.getOrDefault(""),
                )
            }
            // With nothing typed, a rejection shows its message under the empty field.
            if (state is IntakeState.Rejected && entry.text.isEmpty()) {
                // Only an empty field takes the rejection's message, so typed text is never
                // overwritten by a rejection.
                return InvitationEntry(status = EntryStatus.Invalid(state.message))
            }
            return entry
        }

        /** The invitation the view-model has been handed, wherever it is in the flow. */
        fun pending(state: IntakeState): Invitation? = when (state) {
            is IntakeState.Checking -> state.invitation
            is IntakeState.Failed -> state.invitation
            is IntakeState.Confirmed -> state.invitation
            // These states carry no invitation, so shown has nothing to push into the field.
            IntakeState.Empty, is IntakeState.Rejected -> null
        }

        /** "sdoc://alta · …7142" — enough to recognize the alta, nothing more. */
        fun abbreviate(text: String): String =
            "${SCHEME}alta · …${text.trim().takeLast(TAIL)}"

        /** The field's single line of feedback. */
        fun message(status: EntryStatus): String? = when (status) {
            // Empty gives no line at all, so a cleared or blank field shows no feedback.
            EntryStatus.Empty -> null
            is EntryStatus.Valid -> "Invitación válida · ${status.label}"
            is EntryStatus.Invalid -> status.reason
            // Only pasted sets NoInvitation, so this line always refers to the clipboard.
            EntryStatus.NoInvitation -> CLIPBOARD_NOT_INVITATION
            EntryStatus.ScannerUnavailable -> SCANNER_MISSING
            EntryStatus.ScannerPreparing -> SCANNER_PREPARING
        }
    }
}
