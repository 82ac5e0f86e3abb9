/*
 * Runs the delete action for one sync connection through the dispatcher, then clears the pending
 * delete confirmation state.
 */
package quarivia.client.ui.view

import androidx.compose.runtime.MutableState
import quarivia.client.ui.action.DeleteSyncConAction
import quarivia.client.ui.state.SyncConnectionState
import quarivia.client.ui.state.dispatcher.Dispatcher

/**
 * Deletes a sync connection
 */
internal suspend fun deleteSyncConnection(dispatcher: Dispatcher,
                                          sc: SyncConnectionState,
                                          confirmDelete: MutableState<SyncConnectionState?>) {
    dispatcher.runUiAction(DeleteSyncConAction(sc))
    // Runs only after runUiAction returns normally, so an exception from the action leaves the
    // confirmation set.
    confirmDelete.value = null
}
