/*
 * Runs overview actions through StateDispatcher under runTest and checks both the WorldState and
 * the stored connection list. Two connections are created with an empty remote folder and rule +**
 * for space 1. The test disables the first, deletes it, then feeds sync events for the second. The
 * virtual clock of runTest lets advanceTimeBy check the 4 s status reset to the millisecond
 * without real waiting.
 */
package quarivia.client.ui.action

import java.nio.file.Path
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.StateDispatcher
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.context.AppDataFolder
import quarivia.context.CloudAppContext
import quarivia.emptyWorld
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent

@OptIn(ExperimentalCoroutinesApi::class)
class OverviewActionsTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `switch off, delete, and the status reset 4 s after a pass`() = runTest {
        CloudAppContext(AppDataFolder(dir)).use { appContext ->
            val connections = appContext.syncConnectionManager
            val states = listOf("one", "two").map {
                SyncConnectionState(connections.createSyncConnection(dir.resolve(it), "", "+**", 1))
            }
            val (one, two) = states
            val dispatcher = StateDispatcher(appContext, emptyWorld().copy(syncConnections = states))

            dispatcher.runUiAction(UpdateSyncConnectionAction(one.syncConnection.id, enabled = false))
            // The disabled connection shows "Disabled" and the untouched one stays "Idle". The
            // manager must also have stored enabled = false.
            assertEquals(listOf("Disabled", "Idle"), dispatcher.state.syncConnections.map { it.status })
            assertEquals(false, connections.list().first().enabled)

            dispatcher.runUiAction(DeleteSyncConAction(dispatcher.state.syncConnections.first()))
            assertEquals(listOf(two.syncConnection.id), connections.list().map { it.id })
            assertEquals(listOf(two), dispatcher.state.syncConnections)
            // Deleting leaves the connection list screen active.
            assertEquals(ActiveScreen.LIST_SYNC_CONS, dispatcher.state.activeScreen)

            val id = two.syncConnection.id
            fun status() = dispatcher.state.syncConnections.single().status
            // The test scope is passed in so that the delayed status reset runs on runTest's
            // virtual clock.
            dispatcher.runUiAction(StoreSyncEventAction(SyncEngineEvent(SyncEngineAction.UPLOAD_DONE, "a.txt"), id, this))
            dispatcher.runUiAction(StoreSyncEventAction(SyncEngineEvent(SyncEngineAction.SYNC_COMPLETED), id, this))
            // Worked timing: at 3999 ms the status still shows the last file event. After 2 ms
            // more (4001 ms) the 4000 ms mark has passed, and runCurrent runs the reset, giving
            // "Idle".
            advanceTimeBy(3_999)
            runCurrent()
            assertEquals("Uploaded a.txt", status())
            advanceTimeBy(2)
            runCurrent()
            assertEquals("Idle", status())
        }
    }
}
