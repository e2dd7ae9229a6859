/*
 * Defines fixed Compose slot lambdas for the endorsement card, each a top-level val, so it is
 * built once and the same instance is passed on every use. The RowScope ones can only fill
 * row-shaped slots such as button content.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * The icon has no text beside it here, so its description is what accessibility services announce.
 */
internal val retryIcon: @Composable () -> Unit = { Icon(SdocIcons.refresh, "Reintentar envío de firmas") }

internal val viewOpenVersionContent: @Composable RowScope.() -> Unit = { ButtonContent(SdocIcons.document, "Ver la versión abierta aquí") }

internal val exportEvidenceContent: @Composable RowScope.() -> Unit = { ButtonContent(SdocIcons.lockOpen, "Abrir para exportar evidencia") }

internal val signDocumentContent: @Composable RowScope.() -> Unit = { ButtonContent(SdocIcons.sign, "Firmar documento") }

internal val limitationsNotice: @Composable ColumnScope.() -> Unit = { LimitationsNotice() }
