/*
 * Logs the user in with the given credentials and stores the returned session. It then runs
 * InitSessionAction and picks the first screen from the resulting state.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

data class LoginAction(private val email: String, private val password: String): UiAction {
    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        val session = appContext.userManagement.login(email, password)
        appContext.sessionStore.setSession(session)
        InitSessionAction().execute(appContext, dispatcher)
        // The screen is chosen from the state at update time, after InitSessionAction has run: no
        // sync connections gives ADD_SYNC_CON, otherwise LIST_SYNC_CONS.
        dispatcher.updateState(toString()) {
            it.copy(
                activeScreen =
                    if (it.syncConnections.isEmpty()) ActiveScreen.ADD_SYNC_CON
                    else ActiveScreen.LIST_SYNC_CONS
            )
        }
    }

    // The password is masked so it never ends up in state-update descriptions or logs
    override fun toString(): String = "LoginAction(email=$email, password=***)"
}
