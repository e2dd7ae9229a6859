/*
 * Supplies reusable composable lambdas for the backup controls: three action buttons, a title, a
 * notes column, an info icon, an acknowledgment button and a shield icon. Each one is a property
 * of a singleton object, initialized once, so every use shares the same lambda instance. The
 * RowScope-typed slots fit button content rows, and the rest fit plain composable slots.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal object BackupControlsSlots {
    val exportBackupButtonContent: @Composable RowScope.() -> Unit = @Composable {
        ButtonContent(
            icon = SdocIcons.download,
            text = "Exportar respaldo")
    }

    val testBackupButtonContent: @Composable RowScope.() -> Unit = @Composable {
        ButtonContent(
            icon = SdocIcons.checkCircle,
            text = "Ensayar respaldo")
    }

    val restoreKeyButtonContent: @Composable RowScope.() -> Unit = @Composable {
        ButtonContent(
            icon = SdocIcons.upload,
            text = "Restaurar clave anterior")
    }

    val backupTitleText: @Composable () -> Unit = @Composable {
        Text(text = "Respaldo")
    }

    /**
     * The notes are stacked vertically with 8 dp between neighbours.
     */
    val backupNotesColumn: @Composable () -> Unit = @Composable {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // One Text is drawn per entry of BACKUP_NOTES, in list order, so an empty list leaves
            // an empty Column.
            BACKUP_NOTES.forEach { note ->
                Text(note)
            }
        }
    }

    val backupInfoIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = SdocIcons.info,
            contentDescription = "Acerca del respaldo")
    }

    /**
     * This slot shows only text, and its RowScope receiver lets it fill a button's content
     * parameter.
     */
    val understoodButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text(text = "Entendido")
    }

    /**
     * A null contentDescription makes accessibility services treat the icon as decorative and skip
     * it.
     */
    val shieldIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = SdocIcons.shield,
            contentDescription = null)
    }
}
