/*
 * Counts the access requests that still await this person's answer, using a current time in
 * seconds that the caller supplies.
 */
package org.veltetia.android

import org.veltetia.core.AccessItem

/**
 * Función de presentación: cuántas solicitudes esperan una decisión mía.
 */
object InboxCounts {
    /**
     * Solicitudes que esperan mi respuesta: `state == "pending"`, sin vencer
     * (expiresAt futuro), pedidas desde otro dispositivo y con mi decisión
     * (`personId`) todavía en `"pending"`.
     */
    fun awaitingAnswer(
        requests: List<AccessItem>,
        personId: String,
        deviceId: String,
        nowSeconds: Long,
    ): Int = requests.count { item ->
        val pendingActive = item.state == "pending" && item.expiresAt > nowSeconds
        // Requests made from this same device are excluded, and an expiresAt equal to nowSeconds
        // already counts as expired.
        val fromOtherDevice = item.requesterDeviceId != deviceId
        // If there is no decision entry for personId, the decision is null and the request is not
        // counted.
        val decision = item.decisions.firstOrNull { it.personId == personId }?.decision
        pendingActive && fromOtherDevice && decision == "pending"
    }
}
