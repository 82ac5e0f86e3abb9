/*
 * The factory checks that a system tray exists, then builds the icon. show must run before
 * updateIcon or hide, because both use the icon that show creates. Open and Quit are plain
 * callbacks that the menu and the icon's action listener invoke.
 */
package quarivia.platform.trayicon

import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.nio.file.Path

object TrayIconFactory {
    /**
     * Throws when the system has no tray.
     */
    fun create(title: String, onOpen: () -> Unit, onQuit: () -> Unit): PlatformTrayIcon {
        if (!SystemTray.isSupported()) throw UnsupportedOperationException("The system has no tray")
        return PlatformTrayIcon(title, onOpen, onQuit)
    }
}

/**
 * A tray icon with the menu Open / Quit; activating the icon opens too.
 */
class PlatformTrayIcon(private val title: String, private val onOpen: () -> Unit, private val onQuit: () -> Unit) {
    /**
     * Set only in show; reading it before show throws UninitializedPropertyAccessException.
     */
    private lateinit var trayIcon: TrayIcon

    fun show(icon: Path) {
        val menu = PopupMenu().apply {
            add(MenuItem("Open").apply { addActionListener { onOpen() } })
            add(MenuItem("Quit").apply { addActionListener { onQuit() } })
        }
        // Auto-sizing scales the image to the tray's slot size.
        trayIcon = TrayIcon(image(icon), title, menu).apply {
            isImageAutoSize = true
            addActionListener { onOpen() }
        }
        SystemTray.getSystemTray().add(trayIcon)
    }

    fun updateIcon(icon: Path) {
        trayIcon.image = image(icon)
    }

    /**
     * The image is loaded from the file path; a missing file gives no exception here.
     */
    private fun image(icon: Path) = Toolkit.getDefaultToolkit().createImage(icon.toString())

    /**
     * Removes the icon that show added.
     */
    fun hide() = SystemTray.getSystemTray().remove(trayIcon)
}
