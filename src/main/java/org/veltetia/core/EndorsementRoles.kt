/*
 * Maps between numeric signer roles and their "client" and "lawyer" names; unknown values throw.
 */
package org.veltetia.core

object EndorsementRoles {
    /** Valores numéricos del rol de firma. */
    const val CLIENT = 1
    const val LAWYER = 2

    fun name(role: Int): String = when (role) {
        CLIENT -> "client"
        LAWYER -> "lawyer"
        else -> throw IllegalArgumentException("Rol de firma desconocido.")
    }
}
