/*
 * Records a sync engine event on the UI state of the connection with the matching id and leaves
 * all other connections untouched. A completion event is not stored; instead, a coroutine later
 * clears the event currently shown.
 */
package quarivia.client.ui.action

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext
import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent

data class StoreSyncEventAction(
    private val syncEvent: SyncEngineEvent,
    private val syncConId: Int,
    private val coroutineScope: CoroutineScope
) : UiAction {
    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        dispatcher.updateState(toString()) {
            it.copy(syncConnections = it.syncConnections.map { sc ->
                if (sc.syncConnection.id == syncConId) {
                    // If no connection has this id, the list is rebuilt unchanged.
                    mutateSyncConState(sc, dispatcher)
                } else {
                    sc
                }
            })
        }
    }

    private fun mutateSyncConState(oldState: SyncConnectionState, dispatcher: Dispatcher): SyncConnectionState {
        // With SYNC_COMPLETED the old state is returned as is, and a reset is scheduled only when
        // an event is currently shown.
        return if (syncEvent.action == SyncEngineAction.SYNC_COMPLETED) {
            oldState.currentSyncEvent?.apply { scheduledReset(this, dispatcher) }
            oldState
        } else {
            oldState.copy(currentSyncEvent = syncEvent)
        }
    }

    // Clears the shown event after a delay, unless a newer event has replaced it meanwhile
    private fun scheduledReset(newSyncEvent: SyncEngineEvent, dispatcher: Dispatcher) {
        // The reset runs in the supplied scope, so execute returns without waiting for the delay.
        coroutineScope.launch(CoroutineName("currentEvent-reset")) {
            // The event stays visible for 4000 ms after completion.
            delay(4000)
            dispatcher.updateState("Reset sync event") {
                it.copy(
                    syncConnections = it.syncConnections.map { sc ->
                        if (sc.syncConnection.id == syncConId && sc.currentSyncEvent == newSyncEvent) {
                            sc.copy(currentSyncEvent = null)
                        } else sc
                    }
                )
            }
        }
    }
}
