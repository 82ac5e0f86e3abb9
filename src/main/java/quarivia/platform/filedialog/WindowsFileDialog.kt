/*
 * Stand-in for the Windows folder dialog: Windows is no host of this build, so this shows a
 * directories-only Swing chooser titled with the description.
 */
package quarivia.platform.filedialog

import java.awt.Window
import java.nio.file.Path
import javax.swing.JFileChooser

class WindowsFileDialog {
    /**
     * Returns null when cancelled.
     */
    fun selectFolder(description: String, window: Window): Path? {
        val chooser = JFileChooser().apply {
            dialogTitle = description
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        }
        return if (chooser.showOpenDialog(window) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.toPath() else null
    }
}
