/*
 * Opens each window as its own Compose desktop application in the global coroutine scope, sized
 * 900 by 600 dp and showing content supplied by the caller. A close request from the window only
 * calls onCloseRequested. The window ends when the handle's close exits the application, which
 * then calls onClosed. That close goes through a lambda that the composition assigns, so it must
 * not run before the composition does.
 */
package quarivia.client.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowExceptionHandler
import androidx.compose.ui.window.launchApplication
import androidx.compose.ui.window.rememberWindowState
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.GlobalScope
import org.slf4j.LoggerFactory
import java.awt.Window as AwtWindow

class DefaultWindowFactory : WindowFactory {

    private val log = LoggerFactory.getLogger(javaClass.name)

    override fun createWindow(
        createContent: @Composable (getWindow: () -> AwtWindow) -> Unit,
        onCloseRequested: () -> Unit,
        onClosed: () -> Unit,
    ): WindowHandle {
        // Assigned once the application composition has started
        lateinit var closeWindow: () -> Unit

        GlobalScope.launchApplication {
            // Remembering keeps one close lambda across recompositions until the factory, the
            // application scope or onClosed changes.
            closeWindow = remember(this@DefaultWindowFactory, this, onClosed) {
                { log.debug("Closing window"); exitApplication(); onClosed() }
            }

            val windowState = rememberWindowState(width = 900.dp, height = 600.dp)
            Window(
                onCloseRequest = remember(onCloseRequested) { { onCloseRequested() } },
                title = "Quarivia",
                state = windowState,
            ) {
                // Reads the window when it is called rather than capturing it up front.
                val getWindow = remember(this) { { this.window } }
                createContent(getWindow)

                window.exceptionHandler = remember(this@DefaultWindowFactory) {
                    WindowExceptionHandler { e ->
                        log.error("UI error", e)
                        // Logs each error and then rethrows it, so the error still propagates.
                        throw e
                    }
                }
            }

            log.debug("Window opened")
        }

        return object : WindowHandle {
            override fun close() = closeWindow()
        }
    }
}
