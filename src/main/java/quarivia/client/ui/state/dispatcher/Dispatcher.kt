package quarivia.client.ui.state.dispatcher

import org.slf4j.LoggerFactory
import quarivia.client.ui.action.UiAction
import quarivia.client.ui.state.WorldState
import quarivia.context.AppContext

/**
 * The one way screens and actions change the world state and run actions.
 */
interface Dispatcher {
    /**
     * Not suspending, so onClick handlers and shutdown hooks can call it directly.
     */
    fun updateState(description: String, update: (WorldState) -> WorldState)

    /**
     * Exceptions of the action reach the caller.
     */
    suspend fun runUiAction(action: UiAction)
}

class DefaultDispatcher(
    private val appContext: AppContext,
    private val applyUpdate: (String, (WorldState) -> WorldState) -> Unit,
) : Dispatcher {
    override fun updateState(description: String, update: (WorldState) -> WorldState) =
        applyUpdate(description, update)

    override suspend fun runUiAction(action: UiAction) = action.execute(appContext, this)
}

/**
 * For previews, which have no app context: logs what it is handed and changes nothing.
 */
fun Dispatcher(): Dispatcher = object : Dispatcher {
    private val log = LoggerFactory.getLogger("quarivia.client.ui.preview")

    override fun updateState(description: String, update: (WorldState) -> WorldState) =
        log.info("Update: {}", description)

    override suspend fun runUiAction(action: UiAction) = log.info("Action: {}", action)
}
