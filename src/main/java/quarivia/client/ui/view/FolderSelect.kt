package quarivia.client.ui.view

import java.awt.Window
import java.nio.file.Path

import javax.swing.JFileChooser

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

import quarivia.platform.filedialog.WindowsFileDialog
import quarivia.platform.util.OperatingSystem

/**
 * Open a folder selection dialog to choose a local folder to sync.
 * 
 * @param window The parent window for the dialog
 * @return The selected folder path, or null if cancelled
 */
// The modal dialog runs from the Swing event queue, not inside Compose's frame dispatch, which it
// would otherwise re-enter.
suspend fun selectFolder(window: Window): Path? = withContext(Dispatchers.Swing) {
    val description = "Select the local folder that should be synced:"
    
    // Only the Windows dialog receives the description; the Swing chooser shows none.
    when (OperatingSystem.detect()) {
        OperatingSystem.WINDOWS -> WindowsFileDialog().selectFolder(description, window)
        else -> selectFolderSwing(window)
    }
}

private fun selectFolderSwing(parent: Window): Path? {
    val fileChooser = JFileChooser()
    
    // Without this the chooser would accept plain files as well as folders.
    fileChooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
    
    val result = fileChooser.showOpenDialog(parent)
    // Both cancel and error results count as no selection.
    return if (result == JFileChooser.APPROVE_OPTION) {
        fileChooser.selectedFile.toPath()
    } else {
        null
    }
}
