/*
 * Checks that WorldController.run, when no login is stored, shows the login screen in a window and
 * returns exit code 0 once that window's close request is acted on. RecordingWindowFactory stands
 * in for real windows. It records each onCloseRequested callback, signals when the first window is
 * created and counts closes. The test waits for that signal, reads the state through the TestHooks
 * handed to run, then fires the close request itself. A 10 s timeout turns a hang into a failure.
 */
package quarivia.client.ui

import androidx.compose.runtime.Composable
import java.awt.Window
import java.nio.file.Path
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.window.WindowFactory
import quarivia.client.ui.window.WindowHandle
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext

class WorldControllerTest {
    private class RecordingWindowFactory : WindowFactory {
        val closeRequests = mutableListOf<() -> Unit>()
        /**
         * CompletableDeferred completes only once, so windows created after the first do not
         * change it.
         */
        val opened = CompletableDeferred<Unit>()
        var closed = 0

        override fun createWindow(
            createContent: @Composable (getWindow: () -> Window) -> Unit,
            onCloseRequested: () -> Unit,
            onClosed: () -> Unit,
        ): WindowHandle {
            closeRequests += onCloseRequested
            opened.complete(Unit)
            return object : WindowHandle {
                override fun close() {
                    // A close is counted and then reported through onClosed, as a real window
                    // would report it.
                    closed++
                    onClosed()
                }
            }
        }
    }

    @Test
    fun `without a login the login window opens, and closing it ends run`(@TempDir dir: Path) = runBlocking {
        CloudAppContext(AppDataFolder(dir)).use { appContext ->
            val windows = RecordingWindowFactory()
            var hooks: WorldController.TestHooks? = null
            val exitCode = withTimeout(10_000) {
                val run = async { WorldController(windowFactory = windows).run(appContext) { hooks = it } }
                windows.opened.await()
                assertEquals(ActiveScreen.LOGIN, hooks!!.stateStore.state.activeScreen)
                // single() also fails the test unless exactly one window asked to be closable.
                windows.closeRequests.single().invoke()
                run.await()
            }
            assertEquals(0, exitCode)
            assertEquals(1, windows.closeRequests.size)
            assertEquals(1, windows.closed)
        }
    }
}
