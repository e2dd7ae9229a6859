package org.veltetia.core

/** Asks the user to open the version again before signing. */
private const val REOPEN_TO_SIGN = "La apertura de esta versión ya no está registrada en este equipo. Ábrala de nuevo para firmar."

/** The server did not verify the signature and discarded it. */
private const val UNVERIFIED_PROBLEM = "El servidor no verificó la firma de conformidad y la descartó. Puede firmar de nuevo."
