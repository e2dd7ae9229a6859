/*
 * Builds the signed-in app frame: a header with identity, a session timer and a busy bar, a bottom
 * bar of destinations, and a scrolling body showing the chosen screen. The controller's state
 * flows are collected here and recomputed once per second through a shared clock. That clock feeds
 * the header, the ending-soon check and the inbox badge count. The destination held here is
 * filtered by admin visibility and session scope before it is drawn. Nested screens can mark the
 * session expired through a composition local.
 */
package org.veltetia.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.veltetia.core.ProfileConfig
import org.veltetia.core.SessionController
import org.veltetia.core.SESSION_EXPIRED_MESSAGE
import org.veltetia.core.refreshCaseAdministration
import org.veltetia.core.retryPendingEndorsements

@Composable
internal fun AppShell(
    controller: SessionController,
    config: ProfileConfig?,
    local: LocalView,
    onLock: () -> Unit,
    onDiscard: () -> Unit,
    pickers: FilePickers,
    documentFiles: AndroidDocumentFiles,
    backupFiles: AndroidBackupFiles,
    traceKey: @Composable () -> Unit,
) {
    val session by controller.state.collectAsState()
    val documents by controller.documents.collectAsState()
    val recovery by controller.recovery.collectAsState()
    val cases by controller.cases.collectAsState()
    // Being authenticated is not enough: any scope other than "normal" leaves the normal-only
    // destinations gated.
    val normal = session.authenticated && session.scope == "normal"
    // Admin is granted by either source, so losing it in one flow does not hide the admin
    // destination while the other still grants it.
    val admin = recovery.isAdmin || cases.me?.admin == true
    var destination by remember { mutableStateOf(ShellDestination.DEVICES) }
    // The clock is in whole epoch seconds, so every consumer compares it against second-based
    // timestamps such as session.expiresAt.
    var clock by remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // This loop lives as long as the shell is composed, and it is cancelled when the shell leaves.
    // Each tick recomposes every reader of clock about once per second.
    LaunchedEffect(Unit) {
        while (true) {
            clock = System.currentTimeMillis() / 1000
            delay(1_000)
        }
    }
    // This reruns whenever the controller, authentication or normal scope changes. For example,
    // moving from an authenticated non-normal scope to normal refreshes devices again, then case
    // administration, then pending endorsements.
    LaunchedEffect(controller, session.authenticated, normal) {
        if (session.authenticated) {
            controller.refreshDevices()
            if (normal) {
                // The user is moved to the inbox only if they are still on the default devices
                // screen, so a destination they picked earlier is kept.
                if (destination == ShellDestination.DEVICES) destination = ShellDestination.INBOX
                controller.refreshCaseAdministration()
                controller.retryPendingEndorsements()
            }
        }
    }
    // Keying on the controller resets the flag when a different controller is passed in. Nested
    // screens set it through LocalSessionExpired.
    var sessionExpired by remember(controller) { mutableStateOf(false) }
    LaunchedEffect(session.authenticated) {
        // A new login clears any earlier expiry mark, so the expired chip does not linger into the
        // new session.
        if (session.authenticated) sessionExpired = false
    }
    // Expiry is shown only while signed out. It comes either from a nested screen's report or from
    // the controller's message text matching exactly.
    val expired = !session.authenticated &&
        (sessionExpired || session.message == SESSION_EXPIRED_MESSAGE)
    val visible = ShellDestination.visible(admin)
    // A destination that is no longer visible, such as ADMIN after admin rights are lost, falls
    // back to DEVICES before ShellNavigation adjusts it for the session scope.
    val selected = ShellNavigation.shown(
        if (destination in visible) destination else ShellDestination.DEVICES,
        normal = normal,
    )
    // Because clock is an argument, the count is recomputed every second, so requests can enter or
    // leave the badge as time passes with no new data.
    val awaitingAnswer = InboxCounts.awaitingAnswer(documents.requests, session.personId, session.deviceId, clock)
    val noBarInsets = WindowInsets(0, 0, 0, 0)
    // Remembering the lambda keeps its identity stable, so DestinationContent is not handed a new
    // callback on every recomposition.
    val openCases = remember { { destination = ShellDestination.CASES } }
    // Pin the three shell regions to the visible viewport: the header holds
    // identity, session timer, and controls; the bottom bar owns the
    // destinations; only the body between them scrolls.
    Scaffold(
        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        topBar = {
            Column {
                SessionHeader(
                    controller = controller,
                    deviceLabel = local.deviceLabel,
                    personLabel = local.personName,
                    nowSeconds = clock,
                    lock = onLock,
                    traceAction = traceKey,
                )
                // The check is re-evaluated on each clock tick, so the banner appears and
                // disappears with no other state change.
                if (
                    SessionCountdown.endingSoon(
                        authenticated = session.authenticated,
                        expiresAt = session.expiresAt,
                        nowSeconds = clock,
                    )
                ) {
                    SessionEndingBanner()
                }
                if (session.busy) LinearProgressIndicator(Modifier.fillMaxWidth())
            }
        },
        bottomBar = {
            NavigationBar(windowInsets = noBarInsets) {
                // Only visible destinations get items. An item can still be shown disabled when
                // ShellNavigation.enabled rejects it for a non-normal session.
                visible.forEach { item ->
                    NavigationBarItem(
                        selected = selected == item,
                        onClick = { destination = item },
                        icon = { DestinationIcon(item, ShellNavigation.badge(item, awaitingAnswer, normal)) },
                        label = { Text(item.title) },
                        enabled = ShellNavigation.enabled(item, normal = normal),
                        alwaysShowLabel = false,
                    )
                }
            }
        },
        // Safe-drawing insets are applied once around the whole Scaffold, so
        // the bar and body insets are zeroed.
        contentWindowInsets = noBarInsets,
    ) { padding ->
        Column(
            Modifier.padding(padding).fillMaxSize()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The controller's message is shown above every destination, including the expiry
            // message that also drives the expired flag.
            NoticeText(session.message)
            if (expired) StatusChip("Sesión vencida", StatusKind.WARNING, SdocIcons.timer)
            // Nested screens report session expiry through this local, so it
            // is provided around the whole content subtree.
            CompositionLocalProvider(LocalSessionExpired provides { sessionExpired = true }) {
                DestinationContent(
                    destination = selected,
                    controller = controller,
                    config = config,
                    normal = normal,
                    expired = expired,
                    nowSeconds = clock,
                    onDiscardIdentity = onDiscard,
                    pickers = pickers,
                    files = documentFiles,
                    backups = backupFiles,
                    onOpenCases = openCases,
                )
            }
        }
    }
}

/**
 * The when is exhaustive over ShellDestination, so adding a destination will not compile until it
 * gets an icon here.
 */
private fun icon(destination: ShellDestination) = when (destination) {
    ShellDestination.INBOX -> SdocIcons.inbox
    ShellDestination.CASES -> SdocIcons.folder
    ShellDestination.DEVICES -> SdocIcons.device
    ShellDestination.ADMIN -> SdocIcons.admin
}

// Shows the destination icon, with a count badge when the count is positive.
@Composable
private fun DestinationIcon(destination: ShellDestination, badge: Int) {
    // A zero or negative count draws the plain icon with no badge.
    if (badge <= 0) {
        Icon(icon(destination), contentDescription = null)
        return
    }
    BadgedBox(badge = { Badge { Text("$badge") } }) {
        Icon(icon(destination), contentDescription = null)
    }
}

@Composable
private fun DestinationContent(
    destination: ShellDestination,
    controller: SessionController,
    config: ProfileConfig?,
    normal: Boolean,
    expired: Boolean,
    nowSeconds: Long,
    onDiscardIdentity: () -> Unit,
    pickers: FilePickers,
    files: AndroidDocumentFiles,
    backups: AndroidBackupFiles,
    onOpenCases: () -> Unit,
) {
    val session by controller.state.collectAsState()
    // Normal-only destinations are replaced by a placeholder: a pending chip while authenticated
    // in another scope, or a sign-in empty state when signed out.
    if (destination.needsNormalSession && !normal) {
        when {
            session.authenticated -> StatusChip("Equipo en alta", StatusKind.PENDING, SdocIcons.device)
            // Nothing is drawn here because AppShell already shows the expired chip above this
            // content.
            expired -> Unit
            else -> EmptyState(SdocIcons.login, "Sin sesión")
        }
        return
    }
    when (destination) {
        ShellDestination.INBOX -> InboxScreen(controller, nowSeconds, openCases = onOpenCases)
        ShellDestination.CASES -> {
            DocumentsScreen(controller, files)
            Collapsible("Archivos", SdocIcons.folder) {
                // The pickers are disabled while the session is busy.
                DocumentPickers(
                    pickers,
                    files,
                    !session.busy,
                )
            }
        }
        // Devices and admin screens receive the controller directly. The devices screen also gets
        // the discard-identity callback passed down from the shell.
        ShellDestination.DEVICES -> DevicesScreen(controller, pickers, backups, onDiscardIdentity)
        ShellDestination.ADMIN -> AdminScreen(controller, config)
    }
}
