/*
 * Saves a sync connection's enabled flag through the sync connection manager, then puts the
 * connection the manager returns into the matching syncConnections entry of the UI state. Every
 * other entry stays as it is.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

data class UpdateSyncConnectionAction(
    private val syncConId: Int,
    private val enabled: Boolean
) : UiAction {
    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        val syncConnectionManager = appContext.syncConnectionManager
        val updatedSyncCon = syncConnectionManager.modifySyncConnection(syncConId, enabled = enabled)
        // The data class toString, such as UpdateSyncConnectionAction(syncConId=3, enabled=true),
        // labels this state update.
        dispatcher.updateState(toString()) {
            it.copy(syncConnections = it.syncConnections.map { sc ->
                if (sc.syncConnection.id == syncConId) {
                    sc.copy(
                        syncConnection = updatedSyncCon
                    )
                } else {
                    sc
                }
            })
        }
    }
}
