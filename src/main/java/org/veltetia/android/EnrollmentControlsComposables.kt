/*
 * Defines fixed Compose slot lambdas for enrollment controls: plain text labels, icons, and
 * RowScope button bodies built from an SdocIcons icon and a Spanish label. Each is created once at
 * top level and reused, and the two 18.dp icons are decorative.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val requestLabel: @Composable () -> Unit = { Text("Solicitud") }

/**
 * This icon gets a description because it has no text of its own, so it is the only thing a screen
 * reader can read.
 */
internal val inscriptionIcon: @Composable () -> Unit = { Icon(SdocIcons.fingerprint, "Consultar inscripción") }

internal val approveContent: @Composable RowScope.() -> Unit = { ButtonContent(SdocIcons.checkCircle, "Aprobar…") }

internal val rejectContent: @Composable RowScope.() -> Unit = { ButtonContent(SdocIcons.close, "Rechazar…") }

internal val authorizeRecoveryContent: @Composable RowScope.() -> Unit = { ButtonContent(SdocIcons.key, "Autorizar recuperación…") }

internal val lostLabel: @Composable () -> Unit = { Text("Perdido") }

/**
 * A null contentDescription makes accessibility services skip the icon, so any text shown beside
 * it carries the meaning.
 */
internal val deviceIcon: @Composable () -> Unit = { Icon(SdocIcons.device, contentDescription = null, Modifier.size(18.dp)) }

internal val commitmentLabel: @Composable () -> Unit = { Text("Compromiso") }

/**
 * Uses the same 18.dp size and null description as deviceIcon, so the two line up when shown side
 * by side.
 */
internal val warningIcon: @Composable () -> Unit = { Icon(SdocIcons.warningFilled, contentDescription = null, Modifier.size(18.dp)) }

internal val revokeContent: @Composable RowScope.() -> Unit = { ButtonContent(SdocIcons.close, "Revocar…") }
