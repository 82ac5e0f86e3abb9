/*
 * Pairs a sync connection with its latest sync engine event and derives a one-line status text
 * from them, where a disabled connection shows Disabled whatever the event is.
 */
package quarivia.client.ui.state

import quarivia.sync.SyncEngineAction
import quarivia.sync.SyncEngineEvent
import quarivia.sync.syncconnection.SyncConnection

data class SyncConnectionState(
    val syncConnection: SyncConnection,
    val currentSyncEvent: SyncEngineEvent? = null
) {

    val status: String
        get() {
            if (!syncConnection.enabled) {
                return "Disabled"
            }
            // A null event, or an action not matched below, gives Idle.
            return when (currentSyncEvent?.action) {
                SyncEngineAction.DOWNLOAD_START -> "Downloading ${currentSyncEvent.param1}"
                SyncEngineAction.DOWNLOAD_DONE -> "Downloaded ${currentSyncEvent.param1}"
                SyncEngineAction.UPLOAD_START -> "Uploading ${currentSyncEvent.param1}"
                SyncEngineAction.UPLOAD_DONE -> "Uploaded ${currentSyncEvent.param1}"
                SyncEngineAction.UPLOAD_FAILED -> "Upload failed for ${currentSyncEvent.param1}"
                // MOVED is the only case that uses param2, e.g. param1 a.txt and param2 b.txt give
                // "Moved a.txt to b.txt".
                SyncEngineAction.MOVED -> "Moved ${currentSyncEvent.param1} to ${currentSyncEvent.param2}"
                SyncEngineAction.ERROR -> "Failure (${currentSyncEvent.param1})"
                SyncEngineAction.SYNC_START -> "Syncing"
                else -> "Idle"
            }
        }

}
