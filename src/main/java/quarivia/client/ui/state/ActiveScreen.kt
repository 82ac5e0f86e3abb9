package quarivia.client.ui.state

// Represents the currently displayed screen
enum class ActiveScreen {
    /**
     * NONE is a valid value, so code matching this enum must handle no screen.
     */
    NONE,
    LOGIN,
    LIST_SYNC_CONS,
    ADD_SYNC_CON
}
