/*
 * Shared test fixtures: fixed credentials, an empty WorldState, a Stub that runs StubServer on a
 * free port and points the client at it, and a StateDispatcher that runs actions and keeps the
 * resulting state locally. Stub.context sets the JVM-wide quarivia.apiUrl property and close
 * clears it, so a Stub must be closed before another test relies on the default URL.
 */
package quarivia

import java.nio.file.Path
import quarivia.client.ui.action.UiAction
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.DefaultDispatcher
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.core.rpc.client.ApiState
import quarivia.stub.StubServer

const val EMAIL = "alice@example.com"
const val PASSWORD = "secret"

fun emptyWorld() = WorldState(AccountState(listOf()), ApiState.OKAY, listOf(), ActiveScreen.NONE, false, false)

/**
 * The stub server on a free port, with the client's apiUrl setting pointed at it.
 */
class Stub(val dir: Path) : AutoCloseable {
    // Port 0 lets the OS pick a free port; server.port reports the one actually bound. Server data
    // goes under dir/server, client data under dir/client.
    val server = StubServer(0, dir.resolve("server"), listOf(EMAIL to PASSWORD))

    fun context(): CloudAppContext {
        // The property is set before the context is created, so the context is expected to use the
        // stub URL.
        System.setProperty("quarivia.apiUrl", "http://localhost:${server.port}")
        return CloudAppContext(AppDataFolder(dir.resolve("client")))
    }

    override fun close() {
        server.close()
        System.clearProperty("quarivia.apiUrl")
    }
}

/**
 * Runs actions as the program does and keeps the state they produce.
 */
class StateDispatcher(appContext: AppContext, var state: WorldState = emptyWorld()) : Dispatcher {
    /**
     * Each update replaces state while holding this dispatcher's lock, so updates from concurrent
     * coroutines apply one after another; the description argument is ignored.
     */
    private val dispatcher = DefaultDispatcher(appContext) { _, update -> synchronized(this) { state = update(state) } }

    override fun updateState(description: String, update: (WorldState) -> WorldState) = dispatcher.updateState(description, update)

    override suspend fun runUiAction(action: UiAction) = dispatcher.runUiAction(action)
}
