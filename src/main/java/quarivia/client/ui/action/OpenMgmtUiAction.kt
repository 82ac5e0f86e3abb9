/*
 * Chooses a starting screen for the management UI, but only when no screen is active. An already
 * open screen is left as it is.
 */
package quarivia.client.ui.action

import org.slf4j.Logger
import org.slf4j.LoggerFactory
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

class OpenMgmtUiAction: UiAction {

    private val log: Logger = LoggerFactory.getLogger(javaClass.name)

    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        log.debug("Open mgmt UI requested")

        val credentialStore = appContext.credentialStore
        // Read once before updateState, so the state lambda uses this captured value.
        val isLoginConfigured = credentialStore.isLoginConfigured()

        dispatcher.updateState(toString()) {
            if (it.activeScreen == ActiveScreen.NONE) {
                // LOGIN is chosen only when the user is not logged in and no login is configured.
                // Otherwise the choice depends on whether any sync connections exist.
                val activeScreen = if (!it.loggedIn && !isLoginConfigured) {
                    ActiveScreen.LOGIN
                } else if (it.syncConnections.isEmpty()) {
                    ActiveScreen.ADD_SYNC_CON
                } else {
                    ActiveScreen.LIST_SYNC_CONS
                }
                log.debug("Setting active screen to $activeScreen")
                it.copy(activeScreen = activeScreen)
            } else it
        }
    }

}
