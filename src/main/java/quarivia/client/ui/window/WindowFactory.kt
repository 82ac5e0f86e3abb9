package quarivia.client.ui.window

import androidx.compose.runtime.Composable
import java.awt.Window

/**
 * Opens a window showing createContent and returns a handle that closes it.
 */
interface WindowFactory {

    /**
     * @param createContent.getWindow: a function that returns the window this composition takes place
     *   in.
     */
    fun createWindow(
        createContent: @Composable (getWindow: () -> Window) -> Unit,
        onCloseRequested: () -> Unit,
        onClosed: () -> Unit,
    ): WindowHandle
}
