/*
 * The notice shown under the session header during the last minute of a session.
 */
package org.veltetia.android

import androidx.compose.runtime.Composable

@Composable
fun SessionEndingBanner() {
    WarningBanner("La sesión vence en menos de un minuto. Guarde su trabajo e inicie sesión de nuevo.")
}
