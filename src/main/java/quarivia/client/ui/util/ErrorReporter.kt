/*
 * Builds and shows a plain AWT error window: an apology, the local time in whole seconds, one
 * label per host info line, the read-only stack trace in a scroll pane and a Close button. The
 * Close button and the window's close box both dispose the frame and then run onClose, which by
 * default exits the process with status 1. The function returns once the frame is visible, without
 * waiting for the user.
 */
package quarivia.client.ui.util

import java.awt.Button
import java.awt.FlowLayout
import java.awt.Frame
import java.awt.Label
import java.awt.Panel
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.time.Instant
import java.time.temporal.ChronoUnit

import javax.swing.BoxLayout
import javax.swing.JScrollPane
import javax.swing.JTextArea

import kotlin.system.exitProcess

import quarivia.client.util.HostInfo

object ErrorReporter {
  fun showErrorReport(
    exception: Throwable,
    onClose: () -> Unit = {
      exitProcess(1)
    },
  ) {
    val frame = Frame("Quarivia error report")
    val errorPanel =
      Panel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(Label("Sorry, an internal error has occurred."))
        add(Label("Local time: ${Instant.now().truncatedTo(ChronoUnit.SECONDS)}"))
        for (clientInfo in HostInfo.clientInfos) {
          add(Label(clientInfo))
        }
        add(Label(""))
        add(Label("Error details:"))
        val errorDetails =
          JTextArea(15, 70).apply {
            isEditable = false
            text = exception.stackTraceToString()
            // Caret at 0 keeps the scroll pane showing the top of the trace.
            caretPosition = 0
          }
        add(JScrollPane(errorDetails))
        add(Label("Please report this issue by taking a screenshot of this message and contacting us at support@vendor.example."))
        add(Label(""))
        val closeButton =
          Button("Close").apply {
            addActionListener {
              frame.dispose()
              onClose()
            }
          }
        add(closeButton)
      }
    val panel =
      Panel().apply {
        layout = FlowLayout(FlowLayout.LEFT)
        add(errorPanel)
      }
    frame.add(panel)
    frame.pack()
    // Null centers the frame on screen, using the size that pack just set.
    frame.setLocationRelativeTo(null)
    frame.addWindowListener(
      object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) {
          frame.dispose()
          onClose()
        }
      },
    )
    frame.isVisible = true
  }
}
