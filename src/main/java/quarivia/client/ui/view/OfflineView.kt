/*
 * Shows an offline screen whose button retries starting a session through the dispatcher. The
 * button's click launches a coroutine in the composition's scope. That coroutine clears a shared
 * enabled flag, so the button disables and swaps its label for a spinner. It then runs the session
 * action and sets the flag again once the action returns or throws UnavailableException.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import quarivia.client.ui.action.InitSessionAction
import quarivia.client.ui.common.H1
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.util.preview
import quarivia.core.util.error.UnavailableException

@Composable
fun OfflineView(dispatcher: Dispatcher) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Flag shared with submit. It is remembered so it survives recomposition, and reading it
        // below makes the button recompose when it changes.
        val isEnabled = remember { mutableStateOf(true) }
        // The scope is tied to this composition, so a pending retry is cancelled if the view
        // leaves the composition.
        val scope = rememberCoroutineScope()


        H1("Offline")
        Spacer(Modifier.size(12.dp))
        Text("Unable to reach the server.")
        Text("Please check your network connection.")
        Spacer(Modifier.size(24.dp))
        Button(
            onClick = { submit(scope, isEnabled, dispatcher) },
            modifier = Modifier.testTag("submit"),
            enabled = isEnabled.value
        ) {
            if (isEnabled.value) {
                Text("Retry")
            } else {
                // The font size's raw number is reused as dp. For example, 14 gives a 14.dp
                // spinner with a 1.75.dp stroke (14 / 8).
                val circleSize = MaterialTheme.typography.button.fontSize.value
                CircularProgressIndicator(Modifier.size(Dp(circleSize)), MaterialTheme.colors.background,
                    Dp(circleSize / 8))
            }
        }
    }
}

private fun submit(coroutineScope: CoroutineScope, isEnabledMutable: MutableState<Boolean>,
                   dispatcher: Dispatcher): Job = coroutineScope.launch {
    // Cleared before the action so repeated taps cannot start overlapping retries.
    isEnabledMutable.value = false
    try {
        // An unavailable server only ends the attempt, so execution reaches the line that
        // re-enables the button for another try.
        dispatcher.runUiAction(InitSessionAction())
    } catch (e: UnavailableException) {
        // ignore
    }
    isEnabledMutable.value = true
}

/**
 * Renders this view on its own through preview, using a new Dispatcher.
 */
fun main() = preview {
    OfflineView(Dispatcher())
}
