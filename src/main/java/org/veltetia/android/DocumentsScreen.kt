/*
 * Defines button contents for the documents screen, each pairing an SdocIcons icon with a fixed
 * Spanish label through ButtonContent as RowScope slot content, kept as private top-level values
 * so each is one shared lambda instance.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

private val retryLoadButton: @Composable RowScope.() -> Unit = {
                ButtonContent(icon = SdocIcons.refresh, label = "Reintentar carga")
            }

private val authorSignatureButton: @Composable RowScope.() -> Unit = {
                ButtonContent(icon = SdocIcons.verified, label = "Firma del autor")
            }

private val rotateSplitButton: @Composable RowScope.() -> Unit = {
            ButtonContent(icon = SdocIcons.key, label = "Rotar reparto")
        }
