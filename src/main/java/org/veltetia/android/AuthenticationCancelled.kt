package org.veltetia.android

/**
 * A confirmed decrypt was cancelled rather than failed: the store is untouched
 * and still locked.
 */
class AuthenticationCancelled :
    Exception("Autenticación cancelada. El almacén sigue bloqueado.")
