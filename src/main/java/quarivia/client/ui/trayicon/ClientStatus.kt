/*
 * Defines the three states a tray icon controller polls to choose its image.
 */
package quarivia.client.ui.trayicon

enum class ClientStatus {
    OFF,
    READY,
    WORKING
}
