/*
 * Shows a login form with email and password fields, a submit button, a sign-up link and an error
 * dialog, plus a preview entry point. All form state lives in remembered Compose state inside the
 * column. Pressing the button launches a coroutine that disables the inputs, runs a LoginAction
 * through the given Dispatcher, and re-enables them when the action ends. A failure stores a
 * message that keeps an ErrorDialog on screen until dismissing it clears the message.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import quarivia.client.ui.action.LoginAction
import quarivia.client.ui.common.ErrorDialog
import quarivia.client.ui.common.HyperlinkText
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.util.preview
import quarivia.core.util.error.StandardException

@Composable
fun LoginScreen(dispatcher: Dispatcher) {

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {

        // Null means no dialog is shown, and any non-null text is displayed by the ErrorDialog
        // near the end of the column.
        val alert: MutableState<String?> = remember { mutableStateOf(null) }
        val email = remember { mutableStateOf("") }
        val password = remember { mutableStateOf("") }
        // One flag gates both fields and the button, so no edit or second submit can happen while
        // a login runs; it also switches the button content to a spinner.
        val isEnabled = remember { mutableStateOf(true) }
        // This scope belongs to the composition, so a running login coroutine is cancelled if
        // LoginScreen leaves the composition.
        val coroutineScope = rememberCoroutineScope()

        Text("Please login")
        OutlinedTextField(
            value = email.value,
            onValueChange = { email.value = it },
            label = { Text("Email/username") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            modifier = Modifier.onPreviewKeyEvent {
                if (it.key == Key.Tab) {
                    // consume the tab key so it is not typed into the field
                    true
                } else {
                    // the key event has not been handled by preview,
                    // bubble up to component tree
                    false
                }
            }.testTag("email"),
            enabled = isEnabled.value
        )
        OutlinedTextField(
            value = password.value,
            onValueChange = { password.value = it },
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            modifier = Modifier.onPreviewKeyEvent {
                if (it.key == Key.Tab) {
                    // consume the tab key so it is not typed into the field
                    true
                } else {
                    // the key event has not been handled by preview,
                    // bubble up to component tree
                    false
                }
            }.testTag("password"),
            enabled = isEnabled.value
        )

        Button(onClick = {
            fun submit(): Job {
                return coroutineScope.launch {
                    isEnabled.value = false
                    try {
                        // The email and password are read when the coroutine starts, so they are
                        // the values shown at the moment of the click.
                        dispatcher.runUiAction(LoginAction(email.value, password.value))
                    } catch (e: StandardException) {
                        // This handler comes before the general one so that its details text is
                        // preferred, and toString is the fallback when details is null.
                        alert.value = e.details ?: e.toString()
                    } catch (e: Exception) {
                        alert.value = e.message ?: e.toString()
                    } finally {
                        // Running in finally re-enables the form after success or any caught
                        // failure, which also restores the "Login" label.
                        isEnabled.value = true
                    }
                }
            }

            submit()
        }, modifier = Modifier.testTag("submit"), enabled = isEnabled.value) {
            // The enabled flag doubles as the idle indicator, because it is false only while a
            // submit coroutine is running.
            if (isEnabled.value) Text("Login") else {
                // The spinner size is taken from the numeric value of the button font size, used
                // as dp; a font size of 14 gives a 14.dp circle with a 1.75.dp stroke.
                val circleSize = MaterialTheme.typography.button.fontSize.value
                CircularProgressIndicator(
                    modifier = Modifier.size(circleSize.dp),
                    color = MaterialTheme.colors.background,
                    strokeWidth = (circleSize / 8).dp
                )
            }
        }
        Spacer(modifier = Modifier.size(24.dp))
        Text("Don't have an account?")
        HyperlinkText(
            text = "Sign up",
            url = "https://signup.example"
        )

        // Dismissing the dialog sets the message to null, so the next recomposition removes the
        // dialog.
        alert.value?.also { msg -> ErrorDialog("Login error", msg, onDismissRequest = { alert.value = null }) }

    }

}

/**
 * Runs the screen in a preview window, inside a Scaffold whose top bar menu button does nothing,
 * using a new Dispatcher.
 */
fun main() {
    preview {
        Scaffold(modifier = Modifier.fillMaxSize(), topBar = { TopAppBar(title = { Text("Example App") }, navigationIcon = { IconButton(onClick = {}) { Icon(Icons.Default.Menu, "Menu") } }) }) {
            LoginScreen(Dispatcher())
        }
    }
}
