/*
 * Starts a client session. With no configured login or no stored session, it sends the user to the
 * login screen. Otherwise it loads sync connections into UI state, loads or creates spaces, and
 * marks the account logged in. Connections are merged with existing state by id, so their UI state
 * survives a reload. If session setup throws UnavailableException, the action schedules itself to
 * run again after a delay on the optional work scope. Without a scope, no retry happens.
 */
package quarivia.client.ui.action

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext
import quarivia.core.space.backend.api.Space
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.util.error.UnavailableException

/**
 * retrySeconds is the wait before a retry and is multiplied by 1000 for delay, so the default of
 * 60 waits 60000 ms.
 */
class InitSessionAction(
    private val retrySeconds: Long = 60,
    private val workScope: CoroutineScope? = null
) : UiAction {

    private val log: Logger = LoggerFactory.getLogger(javaClass.name)

    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        if (!appContext.credentialStore.isLoginConfigured()) {
            log.debug("Login needed")
            dispatcher.setActiveScreen(ActiveScreen.LOGIN)
            return
        }

        log.debug("Loading sync cons")
        val syncConEntities = appContext.syncConnectionManager.list()

        // Each listed entity reuses the existing state with the same id and replaces only its
        // syncConnection. Unknown ids get fresh state, and connections that are no longer listed
        // are dropped.
        dispatcher.updateState("Set sync cons") { state ->
            val syncCons = syncConEntities.map { sc ->
                state.syncConnections.find { orgSc -> orgSc.syncConnection.id == sc.id }
                    ?.copy(syncConnection = sc) ?: SyncConnectionState(sc)
            }

            state.copy(syncConnections = syncCons)
        }

        log.debug("Preparing session")
        try {
            val sessions = appContext.sessionStore
            val sessionData = sessions.getSessionOrNull()

            if (sessionData == null) {
                dispatcher.setActiveScreen(ActiveScreen.LOGIN)
                return
            }

            val spaceFrontendService = appContext.spaceFrontendService
            val spaces = getOrInitSpaces(spaceFrontendService)

            dispatcher.updateState("Initialize post action") { state ->
                state.copy(account = AccountState(spaces),
                    activeScreen = if (state.syncConnections.isEmpty()) ActiveScreen.ADD_SYNC_CON else state.activeScreen,
                    loggedIn = true)
            }

        } catch (e: UnavailableException) {
            log.warn("Restoring session failed ($e)")
            // Launching in a separate coroutine lets this call return instead of waiting out the
            // delay.
            workScope?.launch {
                log.debug("Will retry initialization in $retrySeconds seconds")

                delay(retrySeconds * 1000)

                dispatcher.runUiAction(this@InitSessionAction)
            }
        }
    }

    private suspend fun getOrInitSpaces(spaceManager: SpaceFrontendService): List<Space> {
        val spaces = spaceManager.listSpaces()

        if (spaces.isNotEmpty()) {
            return spaces
        }

        // When no spaces exist, one is created as active and initialized, so the returned list is
        // never empty.
        return listOf(spaceManager.createSpace(active = true, init = true))
    }
}
