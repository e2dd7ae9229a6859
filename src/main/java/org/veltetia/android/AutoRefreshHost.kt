/*
 * Ties an AutoRefresh polling loop to a composable screen's lifetime. AutoRefreshEffect builds one
 * refresher per controller, key and interval, and gates each read on the controller's current view
 * and the caller's ready check. Composition starts and stops the refresher, and the lifecycle's
 * started state resumes and pauses it. A regained authentication restarts it. Read failures that
 * endsSession recognises call LocalSessionExpired before being rethrown.
 */
package org.veltetia.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.collectAsState
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.compose.onStopOrDispose
import kotlinx.coroutines.CoroutineScope
import org.veltetia.core.AutoRefresh
import org.veltetia.core.ClientView
import org.veltetia.core.HttpFailure
import org.veltetia.core.RefreshState
import org.veltetia.core.SessionController
import org.veltetia.core.SessionExpiredException
import org.veltetia.core.allowsAutoRefresh

/** Called when a refresh reports a lost session. */
val LocalSessionExpired =
    staticCompositionLocalOf<() -> Unit> { {} }

/**
 * Builds a refresher that only reads while the current view allows auto refresh
 * and [ready] holds.
 */
fun screenRefresher(
    scope: CoroutineScope,
    intervalMillis: Long,
    view: () -> ClientView,
    ready: () -> Boolean = { true },
    read: suspend () -> Unit,
): AutoRefresh =
    AutoRefresh(
        scope = scope,
        intervalMillis = intervalMillis,
        ready = { view().allowsAutoRefresh && ready() },
        read = read,
    )

/** True when the failure means the session is gone. */
fun endsSession(failure: Exception): Boolean =
    failure is SessionExpiredException || (failure is HttpFailure && failure.status == 401)

/** Starts a read when its screen enters composition and stops when it leaves. */
@Composable
fun AutoRefreshEffect(
    controller: SessionController,
    key: Any?,
    intervalMillis: Long,
    ready: () -> Boolean = { true },
    read: suspend () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // Capture current screen rules without losing the loop when callers pass lambdas.
    val latestReady = rememberUpdatedState(ready)
    val latestRead = rememberUpdatedState(read)
    // Taken from where this effect sits in composition; the holder keeps it current without
    // rebuilding the refresher.
    val latestExpired = rememberUpdatedState(LocalSessionExpired.current)
    // Ready and read are left out of the keys, so new lambdas on each recomposition keep the same
    // refresher and reach it through the holders. A new controller, key or interval builds a new
    // refresher and reruns the effects below.
    val refresh = remember(controller, key, intervalMillis) {
        screenRefresher(
            scope = scope,
            intervalMillis = intervalMillis,
            view = { controller.state.value },
            ready = { latestReady.value() },
            read = {
                try {
                    latestRead.value()
                } catch (failure: Exception) {
                    // A failure that is neither SessionExpiredException nor an HTTP 401, such as a
                    // 500, skips the callback; both cases still propagate to AutoRefresh.
                    if (endsSession(failure)) latestExpired.value()
                    throw failure
                }
            },
        )
    }
    DisposableEffect(refresh) {
        refresh.start(true)
        onDispose { refresh.stop() }
    }
    // Pause polling while the screen is not started.
    LifecycleStartEffect(refresh) {
        refresh.resume()
        onStopOrDispose { refresh.pause() }
    }
    // Restart the loop once the session is authenticated again after expiring.
    val authenticated = controller.state.collectAsState().value.authenticated
    // Reruns whenever authenticated flips; only true with the refresher in SessionExpired starts
    // it again.
    LaunchedEffect(refresh, authenticated) {
        if (authenticated &&
            refresh.state.value == RefreshState.SessionExpired
        ) refresh.start(true)
    }
}
