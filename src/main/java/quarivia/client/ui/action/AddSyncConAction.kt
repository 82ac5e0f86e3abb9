package quarivia.client.ui.action

import java.nio.file.Path
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

/**
 * Creates a sync connection in the given space, then reinitialises the session
 * and shows the list of sync connections.
 */
internal data class AddSyncConAction(
    private val localPath: Path,
    private val remotePath: String,
    private val selection: String,
    private val spaceId: Int,
) : UiAction {
    override suspend fun execute(appContext: AppContext, dispatcher: Dispatcher) {
        // Runs first, so nothing is created when loading the space fails.
        val space = appContext.spaceFrontendService.loadSpace(spaceId)
        appContext.syncConnectionManager.createSyncConnection(localPath, remotePath, selection, space.id)
        // Runs only after the connection exists, and the list screen is shown last.
        InitSessionAction().execute(appContext, dispatcher)
        dispatcher.setActiveScreen(ActiveScreen.LIST_SYNC_CONS)
    }
}
