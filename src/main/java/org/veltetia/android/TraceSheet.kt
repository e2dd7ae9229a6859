/*
 * Shows the crypto operation log from a CryptoTrace in a modal bottom sheet, with a header for
 * clearing and closing and either an empty placeholder or a scrolling list. TraceSheet collects
 * the steps and picks between these views, and TraceList turns the same steps into rows through
 * TraceRows. TraceList keeps some state across frames: the id of the open entry, the last row key
 * already handled, the measured list geometry and the pixel height hidden by a partially expanded
 * sheet. Effects keyed on the last row key and on that hidden height call TraceRows to decide
 * whether to scroll, and the hidden height also feeds the list's bottom padding.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import org.veltetia.core.CryptoTrace
import org.veltetia.core.TraceFlow

/**
 * Panel deslizable con el registro de operaciones criptográficas, agrupadas bajo encabezados
 * de flujo.
 *
 * Como los encabezados pueden correr los índices de los pasos, las filas se direccionan con keys
 * estables, nunca con la posición del ítem. La lógica pura (filas, entrada abierta, seguimiento
 * del final) vive en [TraceRows].
 */
@Composable
fun TraceSheet(trace: CryptoTrace, close: () -> Unit) {
    // Collecting the flow as state recomposes the sheet on every change to the steps, which drives
    // both the delete button's enabled flag and the choice between placeholder and list.
    val steps by trace.steps.collectAsState()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = false)

    ModalBottomSheet(onDismissRequest = close, sheetState = sheetState) {
        Column(modifier = Modifier.fillMaxWidth().fillMaxHeight()) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 20.dp, end = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    TraceLabels.TITLE,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium,
                )
                // The clear action is disabled while there are no steps, so it only fires when
                // there is something to remove.
                IconButton(onClick = trace::clear, enabled = steps.isNotEmpty()) {
                    Icon(imageVector = SdocIcons.delete, contentDescription = "Vaciar bitácora")
                }
                IconButton(onClick = close) {
                    Icon(imageVector = SdocIcons.close, contentDescription = "Cerrar")
                }
            }
            // With no steps the divider is skipped too, so the placeholder sits directly under the
            // header.
            if (steps.isEmpty()) {
                EmptyTrace()
            } else {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                TraceList(
                    trace = trace,
                    // Hoja parcialmente expandida: parte de la lista queda tapada. La altura de esa
                    // zona se calcula abajo desde la geometría medida.
                    partial = sheetState.currentValue == SheetValue.PartiallyExpanded,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

@Composable
private fun TraceList(trace: CryptoTrace, partial: Boolean, modifier: Modifier) {
    // TraceList collects the steps itself, and the rows are rebuilt only when a new steps value
    // arrives, because remember is keyed on it.
    val steps by trace.steps.collectAsState()
    val rows = remember(steps) { TraceRows.rows(steps) }
    val listState = rememberLazyListState()

    // Clave estable de la entrada expandida (no el índice: los encabezados corren los índices).
    val openId = remember { mutableStateOf<Long?>(null) }
    // Each time the steps change, the current open id is passed with the new steps to
    // TraceRows.retainOpen and replaced by its result, so the expanded entry is checked again
    // against the updated log.
    LaunchedEffect(steps) { openId.value = TraceRows.retainOpen(openId.value, steps) }

    // Holds the last row key seen by the previous follow check and starts as null, so the first
    // run passes null as the previous key.
    val prevLastKey = remember { mutableStateOf<String?>(null) }

    // Píxeles de la lista que quedan ocultos con la hoja parcialmente expandida, calculados desde la
    // geometría medida de la lista y la altura de la vista raíz.
    val hiddenPx = remember { mutableIntStateOf(0) }
    // Filled in by onGloballyPositioned below and read only inside the partial effect, after a
    // frame has passed.
    val geometry = remember { ListGeometry() }
    val view = LocalView.current
    val density = LocalDensity.current

    // Keyed on partial, so the hidden height is recomputed on every switch into or out of the
    // partially expanded state and reset to zero when leaving it.
    LaunchedEffect(partial) {
        withFrameNanos { }  // esperar un frame para medir con la geometría ya actualizada
        // Passes the list top in window pixels, the list height and the root view height, so all
        // three values use the same pixel units.
        hiddenPx.intValue = if (partial) {
            TraceRows.hiddenBelow(geometry.top, geometry.height, view.rootView.height)
        } else {
            0
        }
    }

    // Al llegar una fila nueva, TraceRows.followTarget decide, según las keys visibles, si hay que
    // desplazarse hasta ella.
    val lastKey = rows.lastOrNull()?.key
    LaunchedEffect(lastKey) {
        // The target is computed with the previous last key before that key is overwritten,
        // because storing the new key first would hide the change from followTarget.
        val target = TraceRows.followTarget(prevLastKey.value, visibleKeys(listState), rows)
        prevLastKey.value = lastKey
        // A null target means the view stays where it is.
        if (target != null) listState.animateScrollToItem(target)
    }

    // Cuando cambia la zona oculta, TraceRows.stayAtEnd decide si hay que desplazarse para mantener
    // el final a la vista.
    val hiddenNow = hiddenPx.intValue
    // This also runs on first composition, when the hidden height is still zero, and again after
    // every measured change.
    LaunchedEffect(hiddenNow) {
        TraceRows.stayAtEnd(visibleKeys(listState), rows)
            ?.let { listState.animateScrollToItem(it) }
    }

    // Margen inferior: la zona oculta medida + un respiro para que la última fila no quede pegada
    // al borde visible.
    val bottomPad = with(density) { hiddenPx.intValue.toDp() } + 24.dp

    LazyColumn(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned { coords ->
                geometry.top = coords.positionInWindow().y.roundToInt()
                // The top is the rounded window y position and the height is in pixels, matching
                // what hiddenBelow receives.
                geometry.height = coords.size.height
            },
        state = listState,
        // Top pequeño, bottom = zona oculta + aire.
        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = bottomPad),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Item keys come from the row keys, the same strings that visibleKeys reads back, so the
        // scroll decisions and item state follow rows rather than positions. Clicking a step hands
        // the open id to toggleOpen and stores its result.
        items(count = rows.size, key = { rows[it].key }) { i ->
            when (val row = rows[i]) {
                is TraceRow.Heading -> FlowHeading(row)
                is TraceRow.Item -> TraceStepRow(
                    step = row.step,
                    expanded = openId.value == row.step.id,
                    onClick = { openId.value = TraceRows.toggleOpen(openId.value, row.step.id) },
                )
            }
        }
    }
}

/** Keys de los ítems visibles ahora en la lista. */
private fun visibleKeys(state: LazyListState): List<String> =
    state.layoutInfo.visibleItemsInfo.map { it.key.toString() }

/**
 * Draws a flow header as a small icon and its TraceLabels text, both in the primary color, with
 * extra top padding to separate the groups.
 */
@Composable
private fun FlowHeading(row: TraceRow.Heading) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = row.flow.icon(),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
        // Keeps a fixed 8.dp gap between the 18.dp icon and the label.
        Spacer(Modifier.width(8.dp))
        Text(
            TraceLabels.flow(row.flow),
            style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.primary,
        )
    }
}

/**
 * Placeholder shown instead of the list while the log has no steps, centred with generous vertical
 * padding.
 */
@Composable
private fun EmptyTrace() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(
            imageVector = SdocIcons.key,
            contentDescription = null,
            modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(TraceLabels.EMPTY, style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/** Icono propio de cada flujo. */
private fun TraceFlow.icon(): ImageVector = when (this) {
    // This when is an expression with no else branch, so it must cover every TraceFlow constant,
    // and adding a flow will not compile until it is given an icon here.
    TraceFlow.INVITACION -> SdocIcons.link
    TraceFlow.ALTA -> SdocIcons.personAdd
    TraceFlow.APROBACION -> SdocIcons.verified
    TraceFlow.SESION -> SdocIcons.login
    TraceFlow.PUBLICAR -> SdocIcons.upload
    TraceFlow.ABRIR -> SdocIcons.lockOpen
    TraceFlow.FIRMA -> SdocIcons.sign
    TraceFlow.EVIDENCIA -> SdocIcons.download
}
