package org.veltetia.android

import org.veltetia.core.Invitation

/** Where the activate screen stands, as the view-model reports it. */
sealed interface IntakeState {
    /** No invitation pending. */
    data object Empty : IntakeState

    /** The invitation is being checked before confirmation. */
    data class Checking(val invitation: Invitation) : IntakeState

    /** Ready to activate — show [invitation] for confirmation. */
    class Confirmed(val invitation: Invitation, val rootDer: ByteArray) : IntakeState

    /** Checking the invitation failed with [message]. */
    data class Failed(val invitation: Invitation, val message: String) : IntakeState

    /** The text pasted or scanned is not a usable invitation. */
    data class Rejected(val message: String) : IntakeState
}
