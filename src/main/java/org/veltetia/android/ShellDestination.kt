/*
 * Lists the shell's tabs with their titles. Declaration order sets tab order.
 */
package org.veltetia.android

internal enum class ShellDestination(val title: String) {
    INBOX("Bandeja"), CASES("Expedientes"), DEVICES("Equipo"), ADMIN("Admin");

    /** Every destination except DEVICES requires a normal session. */
    val needsNormalSession: Boolean get() = this != DEVICES

    companion object {
        /**
         * Non-admins get every entry except ADMIN, in the same order.
         */
        fun visible(isAdmin: Boolean): List<ShellDestination> =
            if (isAdmin) entries else entries.filter { it != ADMIN }
    }
}
