/*
 * Opens a standalone 900 by 600 dp Compose window titled Quarivia, wraps the given content in
 * MaterialTheme and passes it the underlying ComposeWindow; closing the window ends the
 * application.
 */
package quarivia.client.ui.util

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState

fun preview(createComponent: @Composable (ComposeWindow) -> Unit) =
  application {
    val exitApplication = remember(this) { ::exitApplication }
    Window(
      exitApplication,
      state = rememberWindowState(width = 900.dp, height = 600.dp),
      title = "Quarivia",
    ) {
      MaterialTheme {
        createComponent(window)
      }
    }
  }
