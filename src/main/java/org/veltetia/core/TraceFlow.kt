package org.veltetia.core

/** Los recorridos que un usuario reconoce. */
enum class TraceFlow { INVITACION, ALTA, APROBACION, SESION, PUBLICAR, ABRIR, FIRMA, EVIDENCIA }
