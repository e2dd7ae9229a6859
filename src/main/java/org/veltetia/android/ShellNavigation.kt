package org.veltetia.android

/** Navigation policy for the locked session. */
internal object ShellNavigation {

    /** The destination actually rendered. While locked, anything other than DEVICES collapses to DEVICES. */
    fun shown(destination: ShellDestination, normal: Boolean): ShellDestination =
        if (normal || !destination.needsNormalSession) destination else ShellDestination.DEVICES

    /** Whether a destination's tab is usable; locked, only the session-independent screen is. */
    fun enabled(destination: ShellDestination, normal: Boolean): Boolean =
        normal || !destination.needsNormalSession

    /** The pending count badged on INBOX, and only in a normal session; zero otherwise. */
    fun badge(destination: ShellDestination, awaiting: Int, normal: Boolean): Int =
        if (normal && destination == ShellDestination.INBOX) awaiting else 0
}
