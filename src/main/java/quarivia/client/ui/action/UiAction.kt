/*
 * Contract for UI actions: suspending work given the app context and a state dispatcher.
 */
package quarivia.client.ui.action

import quarivia.client.ui.state.dispatcher.Dispatcher
import quarivia.context.AppContext

interface UiAction {
    suspend fun execute(appContext: AppContext, dispatcher: Dispatcher)
}
