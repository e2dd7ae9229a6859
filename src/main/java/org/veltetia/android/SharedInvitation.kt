package org.veltetia.android

import org.veltetia.core.Invitation

/** An invitation together with its text. */
internal data class SharedInvitation(val invitation: Invitation, val text: String)
