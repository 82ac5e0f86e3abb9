/*
 * Deletes a sync connection by disabling its sync engine, removing the stored connection by its
 * id, and then dropping its state from the UI and returning to the connection list.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

data class DeleteSyncConAction(private val sc: SyncConnectionState) : UiAction {

    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        // The engine is disabled before the connection is removed, and getOrCreate is given the
        // connection itself rather than its id.
        appContext.syncEngineManager.getOrCreate(sc.syncConnection).setEnabled(false)
        appContext.syncConnectionManager.removeSyncConnection(sc.syncConnection.id)
        // minus drops the entry equal to sc.
        dispatcher.updateState(this.toString()) { state ->
            state.copy(
                syncConnections = state.syncConnections.minus(sc),
                activeScreen = ActiveScreen.LIST_SYNC_CONS
            )
        }
    }
}
