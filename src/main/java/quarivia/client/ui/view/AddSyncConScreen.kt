/*
 * Shows a form for creating a sync connection, which pairs a local folder with a remote directory,
 * a selection string and a numeric space id, all of which are taken from an account's spaces. Each
 * field is held in remembered Compose state. The Create button copies the current values into an
 * AddSyncConAction and runs it through the dispatcher on a coroutine. While that action runs,
 * every input is disabled, and any exception it throws is shown in an error dialog until the user
 * dismisses it.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.awt.Window
import java.nio.file.Path
import kotlinx.coroutines.launch
import quarivia.client.ui.action.AddSyncConAction
import quarivia.client.ui.action.setActiveScreen
import quarivia.client.ui.common.ErrorDialog
import quarivia.client.ui.common.H1
import quarivia.client.ui.common.HyperlinkText
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.util.preview
import quarivia.sync.io.PlatformFileManager

@Composable
fun AddSyncConScreen(
    account: AccountState,
    cancelScreen: ActiveScreen?,
    dispatcher: Dispatcher,
    getWindow: () -> Window
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The scope is tied to this composition, so the submit coroutines and the folder-picker
        // coroutines it launches are cancelled when the screen leaves composition.
        val scope = rememberCoroutineScope()
        val isEnabled = remember { mutableStateOf(true) }
        val exception = remember { mutableStateOf<Exception?>(null) }

        // Composing this screen for an account with no spaces throws here, before any state is
        // created.
        val firstSpace = account.spaces.firstOrNull() ?: throw Exception("No spaces exist")
        var spaceId by remember { mutableStateOf(firstSpace.id) }
        // The default local path is the platform home directory with "Syncbox" resolved onto it,
        // made absolute.
        val localDirState = remember { mutableStateOf(PlatformFileManager.instance.homeDir.resolve("Syncbox").toAbsolutePath().toString()) }
        // The state object stays in its own value because selectLocalDir is handed the object
        // itself, and its writes show up in the text field through this delegate.
        var localDir by localDirState
        var remoteDir by remember { mutableStateOf("") }
        var selection by remember { mutableStateOf("+**,-.**,-**/.**,-**/*.tmp") }
        var showAdvancedOptions by remember { mutableStateOf(false) }

        // Controls are re-enabled after the try block, so they come back on whether the action
        // succeeds or fails. Only Exception subclasses are caught and shown in the dialog.
        fun submit() = scope.launch {
            isEnabled.value = false
            exception.value = null
            try {
                dispatcher.runUiAction(
                    AddSyncConAction(
                        Path.of(localDir),
                        remoteDir,
                        selection,
                        spaceId
                    )
                )
            } catch (ex: Exception) {
                exception.value = ex
            }
            isEnabled.value = true
        }

        H1("Add sync connection")

        exception.value?.let {
            // If the exception has no message, its toString text is shown instead. The dismiss
            // callback clears the stored exception, which removes the dialog on the next
            // recomposition.
            ErrorDialog("Sorry, this didn't work", it.message ?: it.toString()) {
                exception.value = null
            }
        }

        Text("Please select which of the folders on your computer should be synced with your cloud storage. We call this a sync connection.")

        // With only one space the field is hidden, and the id of the first space is used.
        if (account.spaces.size > 1) {
            Text("Specify the space")
            OutlinedTextField(
                value = spaceId.toString(),
                onValueChange = { text -> text.toIntOrNull()?.let { spaceId = it } },
                enabled = isEnabled.value,
                label = { Text("Space") }
            )
        }

        // Local directory
        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = localDir,
                onValueChange = { localDir = it },
                enabled = isEnabled.value,
                label = { Text("Local directory") }
            )

            // The picker runs on the screen's scope and writes its result into localDirState. It
            // is not gated by isEnabled, so it stays clickable while a submit is running.
            Button(onClick = {
                scope.launch { selectLocalDir(getWindow, localDirState) }
            }) {
                Text("Select folder")
            }
        }

        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The new value is the negation of the current state; the checked argument from the
            // callback is not used.
            Checkbox(checked = showAdvancedOptions, onCheckedChange = { showAdvancedOptions = !showAdvancedOptions })
            Text("Show advanced options")
        }
        if (showAdvancedOptions) {
            Card(elevation = 4.dp) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Remote directory
                    Text("Specify the remote directory to sync to (empty string indicates the root directory).")
                    OutlinedTextField(
                        value = remoteDir,
                        onValueChange = { remoteDir = it },
                        enabled = isEnabled.value,
                        label = { Text("Remote directory") }
                    )

                    // File selection
                    Text("Specify what files to sync")
                    OutlinedTextField(
                        value = selection,
                        onValueChange = { selection = it },
                        enabled = isEnabled.value,
                        label = { Text("Selection") }
                    )

                    // This link is only reachable when the advanced options are shown.
                    HyperlinkText("Documentation", "https://docs.example/en/desktop-app/usage/")
                }
            }
        }

        // Controls
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The button is disabled while a submit is in flight, which stops a second action from
            // being launched on top of it.
            Button(onClick = ::submit, enabled = isEnabled.value) {
                if (isEnabled.value) Text("Create")
                else {
                    // The spinner is sized from the button font's numeric value: a font size of 16
                    // gives a 16 dp indicator with a 2 dp stroke.
                    val size = MaterialTheme.typography.button.fontSize.value
                    CircularProgressIndicator(
                        Modifier.size(size.dp),
                        color = MaterialTheme.colors.background,
                        strokeWidth = (size / 8).dp
                    )
                }
            }
            // The Cancel button only appears when a return screen was given. It switches back to
            // that screen without touching the form state.
            if (cancelScreen != null) {
                Button(
                    onClick = { dispatcher.setActiveScreen(cancelScreen) },
                    colors = ButtonDefaults.outlinedButtonColors(),
                    enabled = isEnabled.value
                ) { Text("Cancel") }
            }
        }
    }
}

/**
 * Previews the screen with a dummy account and no cancel target. The getWindow lambda simply
 * returns the window it is given.
 */
fun main() = preview { AddSyncConScreen(AccountState.dummy(), null, Dispatcher()) { it } }
