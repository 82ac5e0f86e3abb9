/*
 * Runs one command-line command against the app context. It builds a blank world state and routes
 * every action's state update into a local variable through a DefaultDispatcher. It then picks a
 * branch by command name and argument count, and each branch runs the same UI actions the desktop
 * uses. The add command reads the new connection's id back from that local state after its action.
 * The sync command runs one pass per enabled connection while a collector prints engine events
 * until every connection has reported completion or an error.
 */
package quarivia.client.cli

import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory
import quarivia.client.ui.action.AddSyncConAction
import quarivia.client.ui.action.DeleteSyncConAction
import quarivia.client.ui.action.LoginAction
import quarivia.client.ui.action.UpdateSyncConnectionAction
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.DefaultDispatcher
import quarivia.context.AppContext
import quarivia.core.rpc.client.ApiState
import quarivia.core.util.error.StandardException
import quarivia.sync.SyncEngineAction

/**
 * The command-line mode: each command runs the actions of the matching desktop job.
 */
object ClientCli {
    private val log = LoggerFactory.getLogger(javaClass.name)

    /**
     * Printed for any unknown command and for a known command with the wrong number of arguments.
     */
    private const val usage = """Usage: java -jar <jar> COMMAND
  login EMAIL PASSWORD                     log in
  list                                     list the sync connections
  add LOCAL_DIR [REMOTE_DIR [SELECTION]]   add a sync connection in the first space
  remove ID                                remove a sync connection
  enable ID | disable ID                   switch a sync connection on or off
  sync                                     run one sync pass of every enabled connection"""

    /**
     * Includes everything, then excludes paths with a segment starting with '.' and any .tmp file;
     * the last matching rule decides, so "a/.git/x" and "b/c.tmp" are left out.
     */
    private const val defaultSelection = "+**,-.**,-**/.**,-**/*.tmp"

    fun execute(appContext: AppContext, args: Array<String>) = runBlocking {
        // This state lives only for this one command.
        var state = WorldState(AccountState(listOf()), ApiState.OKAY, listOf(), ActiveScreen.NONE, false, false)
        // The description is ignored and the update is applied at once, so the state already holds
        // an action's result when runUiAction returns; add relies on this.
        val dispatcher = DefaultDispatcher(appContext) { _, update -> state = update(state) }
        val connections = appContext.syncConnectionManager

        // Matches the id's exact text, so "07" does not find connection 7. An unknown id throws
        // StandardException, which the catch below prints.
        fun connection(id: String) = connections.list().find { it.id.toString() == id }
            ?: throw StandardException("No sync connection with id $id")

        try {
            // A wrong count falls through to usage: for example "remove" alone gives ("remove",
            // 1), which matches no branch.
            when (args[0] to args.size) {
                "login" to 3 -> {
                    dispatcher.runUiAction(LoginAction(args[1], args[2]))
                    println("Logged in as ${args[1]}")
                }
                "list" to 1 -> for (sc in connections.list()) {
                    println("${sc.id}\t${if (sc.enabled) "on" else "off"}\t${sc.localDir}\t${sc.spaceDir}\t${sc.selection}")
                }
                "add" to 2, "add" to 3, "add" to 4 -> {
                    val spaces = appContext.spaceFrontendService
                    // Uses the first listed space, and creates an active, initialised one when the
                    // account has none.
                    val spaceId = spaces.listSpaces().firstOrNull()?.id ?: spaces.createSpace(active = true, init = true).id
                    val localDir = Path.of(args[1]).toAbsolutePath()
                    // A missing REMOTE_DIR becomes an empty string, and a missing SELECTION
                    // becomes the default above.
                    dispatcher.runUiAction(AddSyncConAction(localDir, args.getOrElse(2) { "" }, args.getOrElse(3) { defaultSelection }, spaceId))
                    // Assumes the action appended the new connection as the last entry of
                    // state.syncConnections.
                    println("Added sync connection ${state.syncConnections.last().syncConnection.id} for $localDir")
                }
                "remove" to 2 -> {
                    dispatcher.runUiAction(DeleteSyncConAction(SyncConnectionState(connection(args[1]))))
                    println("Removed sync connection ${args[1]}")
                }
                "enable" to 2, "disable" to 2 -> {
                    // The id is resolved first, so an unknown id fails before the action runs; the
                    // flag is true only for "enable".
                    dispatcher.runUiAction(UpdateSyncConnectionAction(connection(args[1]).id, args[0] == "enable"))
                    // The appended "d" turns the command into "enabled" or "disabled".
                    println("Sync connection ${args[1]} ${args[0]}d")
                }
                "sync" to 1 -> sync(appContext)
                else -> println(usage)
            }
        } catch (e: StandardException) {
            // The stack trace goes only to the debug log; the user sees just the details.
            log.debug("Command failed", e)
            System.err.println(e.details ?: e.toString())
        }
    }

    /**
     * One pass of every enabled connection, printing each event as the connection's status text.
     */
    private suspend fun sync(appContext: AppContext) = coroutineScope {
        val enabled = appContext.syncConnectionManager.list().filter { it.enabled }
        if (enabled.isEmpty()) return@coroutineScope
        // Counts the connections that have not yet sent SYNC_COMPLETED or ERROR.
        var running = enabled.size
        val terminal = setOf(SyncEngineAction.SYNC_COMPLETED, SyncEngineAction.ERROR)
        // UNDISPATCHED runs the collector up to its first suspension at once, so it subscribes to
        // the event flow before any pass below emits; the flow has no replay, so earlier events
        // would be lost.
        launch(start = CoroutineStart.UNDISPATCHED) {
            // Each event is passed on before the check, so the final terminal event is still
            // printed. With two connections, the first terminal event lowers running to 1 and
            // collection goes on; the second lowers it to 0 and collection ends.
            appContext.syncEngineManager.events
                .transformWhile { emit(it); it.syncEngineEvent.action !in terminal || --running > 0 }
                .collect { event ->
                    val sc = enabled.first { it.id == event.syncConId }
                    println("${sc.id}: ${SyncConnectionState(sc, event.syncEngineEvent).status}")
                }
        }
        // The passes run one after another in this coroutine; coroutineScope then waits for the
        // collector to finish as well.
        for (sc in enabled) {
            appContext.syncEngineManager.getOrCreate(sc).syncPass()
        }
    }
}
