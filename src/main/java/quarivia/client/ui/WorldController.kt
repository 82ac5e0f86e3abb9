/*
 * Runs the desktop client until shutdown and returns an exit code. It builds a state store and
 * dispatcher, then starts observers in a separate scope that turn sync-engine events, API-state
 * events and tray-icon input into dispatcher actions. It also registers actors on the store that
 * enable sync engines, request syncs and open or close the management window as state fields
 * change. run suspends until the state reports shutdownRequested. It then clears the
 * single-instance hook, cancels the observers, disables the sync engines and cancels its remaining
 * children so the call can return.
 */
package quarivia.client.ui

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.slf4j.LoggerFactory
import quarivia.client.ui.action.InitSessionAction
import quarivia.client.ui.action.StoreSyncEventAction
import quarivia.client.ui.action.closeMgmtUi
import quarivia.client.ui.action.openMgmtUi
import quarivia.client.ui.action.requestShutdown
import quarivia.client.ui.action.setApiState
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.DefaultDispatcher
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.client.ui.state.store.StateStore
import quarivia.client.ui.trayicon.ClientStatus
import quarivia.client.ui.trayicon.TrayIconControl
import quarivia.client.ui.util.SingleInstance
import quarivia.client.ui.view.RootScreen
import quarivia.client.ui.window.DefaultWindowFactory
import quarivia.client.ui.window.WindowFactory
import quarivia.client.ui.window.WindowHandle
import quarivia.context.AppContext
import quarivia.core.rpc.client.ApiState

/**
 * retrySeconds is handed to InitSessionAction. When singleInstance is given, its showWindow hook
 * opens the management UI only while run is active.
 */
class WorldController(
    private val retrySeconds: Long = 60,
    private val windowFactory: WindowFactory = DefaultWindowFactory(),
    private val singleInstance: SingleInstance.Primary? = null,
) {
    internal val log = LoggerFactory.getLogger(javaClass.name)

    /**
     * Starts with no account entries, no sync connections and no screen, with the API assumed
     * OKAY; the two trailing positional flags start false.
     */
    private val initialState = WorldState(
        account = AccountState(listOf()),
        apiState = ApiState.OKAY,
        syncConnections = listOf(),
        activeScreen = ActiveScreen.NONE,
        false,
        false,
    )

    suspend fun run(
        appContext: AppContext,
        // used for automated UI tests
        notifyTestHooks: (TestHooks) -> Unit = {},
    ): Int = withContext(Dispatchers.Default) {
        // The store is bound to run's own scope, so its observer loop is a child that must be
        // cancelled before withContext can finish.
        val stateStore = StateStore(this, initialState)
        val dispatcher = DefaultDispatcher(appContext, stateStore::applyUpdate)

        // Hooks are delivered before any observer or actor starts, so tests see the store from its
        // initial state.
        notifyTestHooks(TestHooks(stateStore, dispatcher))

        // The observer scope has no parent, so cancelling run's children does not stop it; it is
        // cancelled separately in finally.
        val observers =
            registerObservers(appContext, dispatcher, stateStore::state)

        singleInstance?.showWindow = {
            launch {
                dispatcher.openMgmtUi()
            }
        }

        var exitCode = 0
        try {
            // Actors are registered before InitSessionAction runs, so they react to every state
            // change that session setup causes.
            registerSyncEngineEnabledActor(appContext, stateStore)
            registerApiStateActor(appContext, stateStore)
            registerGuiOpenCloseActor(dispatcher, stateStore)

            dispatcher.runUiAction(InitSessionAction(retrySeconds, this))

            exitCode = stateStore.waitFor { it.shutdownRequested }
        }
        finally {
            log.debug("Shutting down")

            // Cleared first so a second instance cannot launch work into a scope that is being
            // torn down.
            singleInstance?.showWindow = null

            observers.cancel()
            // Uses the connections from the last state, so engines that were never part of state
            // are left untouched.
            stateStore.state.syncConnections.forEach {
                appContext.syncEngineManager.getOrCreate(it.syncConnection).setEnabled(false)
            }

            // The store's observer loop and a pending InitSessionAction retry would keep run from
            // returning.
            coroutineContext.cancelChildren()
        }

        exitCode
    }

    private fun registerObservers(
        appContext: AppContext,
        dispatcher: Dispatcher,
        getState: () -> WorldState,
    ): CoroutineScope {
        val scope = CoroutineScope(Dispatchers.Default + CoroutineName("observe"))
        launchSyncEngineObserver(scope, appContext, dispatcher)
        launchApiStateObserver(scope, appContext, dispatcher)
        launchTrayIcon(scope, dispatcher, getState)

        // A JVM shutdown hook turns process termination into a shutdown request, which lets
        // waitFor return. Each call to run adds another hook.
        Runtime.getRuntime().addShutdownHook(Thread {
            dispatcher.requestShutdown()
        })

        return scope
    }

    private fun registerSyncEngineEnabledActor(
        appContext: AppContext,
        stateStore: StateStore,
    ) {
        stateStore.onChange({ p -> p.syncConnections }) { state, _ ->
            for (scState in state.syncConnections) {
                val syncEngine = appContext.syncEngineManager.getOrCreate(scState.syncConnection)

                // Once shutdown is requested, every engine is disabled even if its connection is
                // marked enabled.
                val enabled = scState.syncConnection.enabled && !state.shutdownRequested
                syncEngine.setEnabled(enabled)
            }
        }
    }

    private fun registerApiStateActor(
        appContext: AppContext,
        stateStore: StateStore,
    ) {
        // Fires on any change of apiState, but only a change to OKAY makes every listed engine
        // request a sync.
        stateStore.onChange({ p -> p.apiState }) { state, _ ->
            if (state.apiState == ApiState.OKAY) {
                appContext.syncEngineManager.list().forEach { (_, syncEngine) ->
                    syncEngine.requestSync()
                }
            }
        }
    }

    private fun registerGuiOpenCloseActor(
        dispatcher: Dispatcher,
        stateStore: StateStore,
    ) {
        // Captured by the listener and holds the single open window, or null when none is open.
        var mgmtUi: WindowHandle? = null

        stateStore.onChange({ p -> p.activeScreen }) { state, previousState ->
            if (state.activeScreen != ActiveScreen.NONE && mgmtUi == null) {
                mgmtUi = createManagementWindow(dispatcher, stateStore)
            } else if (state.activeScreen == ActiveScreen.NONE && mgmtUi != null) {
                log.debug("Closing GUI")
                mgmtUi?.close()
                mgmtUi = null

                // Closing the window while on the login screen ends the process.
                if (previousState.activeScreen == ActiveScreen.LOGIN) {
                    log.debug("Logged out - shutting down")
                    dispatcher.requestShutdown()
                }

                // Without a working tray icon there would be no way to reopen the window, so
                // closing it shuts down.
                if (!state.trayIconWorking) {
                    log.debug("Tray not working - shutting down")
                    dispatcher.requestShutdown()
                }
            }
        }
    }

    internal fun createManagementWindow(
        dispatcher: Dispatcher,
        stateStore: StateStore,
    ): WindowHandle {
        log.debug("Opening management UI")
        // Seeded with the current state and then kept in step by the observer below.
        val composeState = mutableStateOf(stateStore.state)

        val updateComposeState: suspend (WorldState, WorldState) -> Unit = { newState, _ ->
            composeState.value = newState
        }

        // This observer is removed only in onClosed, so each window registers exactly one.
        stateStore.addObserver(updateComposeState)

        return windowFactory.createWindow(
            createContent = { getWindow -> RootScreen(dispatcher, composeState.value, getWindow) },
            onCloseRequested = { dispatcher.closeMgmtUi() },
            onClosed = { stateStore.removeObserver(updateComposeState) },
        )
    }

    private fun launchSyncEngineObserver(
        scope: CoroutineScope,
        appContext: AppContext,
        dispatcher: Dispatcher
    ): Job = scope.launch {
        appContext.syncEngineManager.events.collect { event ->
            log.debug("Received syncEngineEvent: {}", event.syncEngineEvent)
            // Each event is handled in order through its own action, which receives this
            // collector's scope.
            dispatcher.runUiAction(
                StoreSyncEventAction(event.syncEngineEvent, event.syncConId, this)
            )
        }
    }

    private fun launchApiStateObserver(
        scope: CoroutineScope,
        appContext: AppContext,
        dispatcher: Dispatcher
    ): Job = scope.launch {
        appContext.apiStateEventBus.collect { apiState ->
            dispatcher.setApiState(apiState)
        }
    }

    private fun launchTrayIcon(
        scope: CoroutineScope,
        dispatcher: Dispatcher,
        getState: () -> WorldState
    ): Job = scope.launch {
        val trayIconControl = TrayIconControl(
            this,
            { dispatcher.openMgmtUi() },
            { dispatcher.requestShutdown() },
        )

        try {
            trayIconControl.runControlLoop {
                val state = getState()
                // For example, logged in with OKAY and one connection that has a current sync
                // event gives WORKING; logged out gives OFF, whatever the connections show.
                if (state.loggedIn && state.apiState == ApiState.OKAY) {
                    val activeSyncSessions = state.syncConnections.any { it.currentSyncEvent != null }

                    if (activeSyncSessions) {
                        ClientStatus.WORKING
                    } else {
                        ClientStatus.READY
                    }
                } else {
                    ClientStatus.OFF
                }
            }
        }

        catch (e: Throwable) {
            // Marking the tray as not working makes a later GUI close request shutdown.
            log.error("Tray icon failed", e)
            dispatcher.updateState("Tray not working") { it.copy(trayIconWorking = false) }
        }
    }

    /**
     * Exposes the live store and dispatcher created inside run to automated UI tests.
     */
    data class TestHooks(
        val stateStore: StateStore,
        val dispatcher: Dispatcher,
    )
}
