/*
 * Flips a sync connection's enabled flag by dispatching an update with the connection's id and the
 * negation of its current enabled value.
 */
package quarivia.client.ui.view

import quarivia.client.ui.action.UpdateSyncConnectionAction
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher

/**
 * Toggles a sync connection
 */
internal suspend fun toggleSyncConnection(dispatcher: Dispatcher, sc: SyncConnectionState) {
    dispatcher.runUiAction(UpdateSyncConnectionAction(sc.syncConnection.id, !sc.syncConnection.enabled))
}
