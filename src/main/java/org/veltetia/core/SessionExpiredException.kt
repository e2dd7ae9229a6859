/*
 * Thrown by the background reads when the session they started in is gone, so auto-refresh stops
 * instead of backing off. Its message is the expiry notice and may be shown as it is.
 */
package org.veltetia.core

class SessionExpiredException : IllegalStateException(SESSION_EXPIRED_MESSAGE)
