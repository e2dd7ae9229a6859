/*
 * Converts numeric sharing-mode codes to their names; any code other than 1 or 2 throws.
 */
package org.veltetia.core

object SharingModes {
    const val JOINT = "joint"
    const val DIRECT = "direct"
    const val JOINT_BYTE = 1
    const val DIRECT_BYTE = 2

    fun name(profile: Int) = when(profile) {
        JOINT_BYTE -> JOINT
        DIRECT_BYTE -> DIRECT
        else -> throw IllegalArgumentException("Modo de reparto desconocido.")
    }
}
