/*
 * Shows a tray icon whose image follows a polled status, and launches the open and quit callbacks
 * in the work scope as new coroutines. runControlLoop shows the icon and then, every 500 ms: OFF
 * shows inactive, READY shows active, and WORKING alternates to blink. The loop ends when close
 * clears the flag or cancellation interrupts the delay, and finally hides the icon.
 */
package quarivia.client.ui.trayicon

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import quarivia.platform.trayicon.TrayIconFactory
import quarivia.util.TempFile

class TrayIconControl(
    private val workScope: CoroutineScope,
    private val onOpenRequest: suspend () -> Unit,
    private val onQuitRequest: suspend () -> Unit
) {
    private val log = LoggerFactory.getLogger(this.javaClass.name)
    /**
     * Resolved at construction, so a missing resource makes the constructor throw.
     */
    private val iconActive = getIconPath("icon1-24p.png")
    private val iconInactive = getIconPath("icon2-24p.png")
    private var enabled = true
    /**
     * Starts true to match the icon passed to show before the loop.
     */
    private var showingActive = true

    suspend fun runControlLoop(getStatus: () -> ClientStatus) {
        val trayIcon = TrayIconFactory.create(
            "Quarivia",
            { workScope.launch { onOpenRequest() } },
            { workScope.launch { onQuitRequest() } }
        )
        trayIcon.show(iconActive)

        try {
            while (enabled) {
                val newShowingActive = when (getStatus()) {
                    ClientStatus.OFF -> false
                    ClientStatus.READY -> true
                    // Blink while working
                    ClientStatus.WORKING -> !showingActive
                }
                // updateIcon runs only on a change; READY on two ticks in a row leaves the icon
                // alone.
                if (newShowingActive && !showingActive) {
                    trayIcon.updateIcon(iconActive)
                }
                if (!newShowingActive && showingActive) {
                    trayIcon.updateIcon(iconInactive)
                }
                showingActive = newShowingActive
                try {
                    delay(500)
                } catch (_: CancellationException) {
                    log.debug("Disabling tray icon due to cancellation")
                    enabled = false
                }
            }
        } finally {
            trayIcon.hide()
        }
    }

    fun close() {
        // Takes effect at the next loop check, up to 500 ms later.
        enabled = false
    }

    private fun getIconPath(filename: String): Path {
        val dir = TempFile.defaultTempPath
        val path = dir.resolve("tray-icon_$filename")
        val bytes = javaClass.classLoader
            .getResourceAsStream("tray-icon/$filename")
            ?.readAllBytes()
        // Files.write returns the path, so non-null means the resource existed and was copied.
        if (bytes?.let { Files.write(path, it) } != null) return path
        throw Exception("Icon $filename not found")
    }
}
