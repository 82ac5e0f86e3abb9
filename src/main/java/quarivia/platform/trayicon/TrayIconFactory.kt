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
class PlatformTrayIcon(title: String, onOpen: () -> Unit, onQuit: () -> Unit) {
    private val menu = PopupMenu().apply {
        add(MenuItem("Open").apply { addActionListener { onOpen() } })
        add(MenuItem("Quit").apply { addActionListener { onQuit() } })
    }
    private val trayIcon = TrayIcon(Toolkit.getDefaultToolkit().createImage(ByteArray(0)), title, menu).apply {
        isImageAutoSize = true
        addActionListener { onOpen() }
    }

    fun show(icon: Path) {
        updateIcon(icon)
        SystemTray.getSystemTray().add(trayIcon)
    }

    fun updateIcon(icon: Path) {
        trayIcon.image = Toolkit.getDefaultToolkit().createImage(icon.toString())
    }

    fun hide() = SystemTray.getSystemTray().remove(trayIcon)
}
