/*
 * Lets callers close a window that a WindowFactory created.
 */
package quarivia.client.ui.window

interface WindowHandle {

    fun close()
}
