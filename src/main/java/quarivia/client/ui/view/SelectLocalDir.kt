package quarivia.client.ui.view

import androidx.compose.runtime.MutableState
import java.awt.Window

/**
 * @param localDir The state to update when a folder is selected.
 */
suspend fun selectLocalDir(getWindow: () -> Window, localDir: MutableState<String>) {
    // A cancelled dialog returns here, so the existing localDir value stays unchanged.
    val path = selectFolder(getWindow()) ?: return

    localDir.value = path.toString()
}
