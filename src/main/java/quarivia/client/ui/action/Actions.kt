/*
 * These extension functions each change one or two fields of the world state through updateState
 * with a descriptive label, keeping all other fields. Opening the management UI is the exception:
 * it runs OpenMgmtUiAction through runUiAction and suspends.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.core.rpc.client.ApiState

internal fun Dispatcher.setApiState(apiState: ApiState) {
    updateState("Set apiState = $apiState") { worldState ->
        worldState.copy(apiState = apiState)
    }
}

internal fun Dispatcher.setLoggedIn(loggedIn: Boolean) {
    updateState("Set loggedIn = $loggedIn") { worldState ->
        worldState.copy(loggedIn = loggedIn)
    }
}

internal fun Dispatcher.setActiveScreen(activeScreen: ActiveScreen) {
    updateState("Set activeScreen = $activeScreen") { worldState ->
        worldState.copy(activeScreen = activeScreen)
    }
}

internal fun Dispatcher.requestShutdown() {
    // Clearing the active screen in the same update means no screen stays open once shutdown is
    // flagged.
    updateState("requestShutdown") { worldState ->
        worldState.copy(shutdownRequested = true, activeScreen = ActiveScreen.NONE)
    }
}

internal fun Dispatcher.closeMgmtUi() {
    updateState("closeMgmtUi") { worldState ->
        worldState.copy(activeScreen = ActiveScreen.NONE)
    }
}

internal suspend fun Dispatcher.openMgmtUi() {
    runUiAction(OpenMgmtUiAction())
}
