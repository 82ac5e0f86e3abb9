/*
 * Renders a 300dp-wide Material alert dialog with a caller-supplied title and message. The message
 * text carries the test tag "error-message" so UI tests can find it.
 */
package quarivia.client.ui.common

import androidx.compose.foundation.layout.width
import androidx.compose.material.AlertDialog
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
fun ErrorDialog(title: String, message: String, onDismissRequest: () -> Unit) =
    AlertDialog(
        onDismissRequest = onDismissRequest,
        modifier = Modifier.width(300.dp),
        confirmButton = {
            TextButton(onClick = onDismissRequest) {
                // Ok calls the same onDismissRequest as an outside tap or back press, so the
                // caller handles every way of closing with one callback.
                Text("Ok")
            }
        },
        title = {
            Text(title)
        },
        text = {
            Text(
                modifier = Modifier.testTag("error-message"),
                text = message,
            )
        }
    )
