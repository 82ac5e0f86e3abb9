/*
 * Chooses the one screen to render from the world state's active screen, inside a Material theme
 * and a top-aligned, start-aligned column. Each screen gets the dispatcher for sending actions,
 * and the add-connection screen also receives the account and a window supplier.
 */
package quarivia.client.ui.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import java.awt.Window
import quarivia.client.ui.state.ActiveScreen
import quarivia.client.ui.state.WorldState
import quarivia.client.ui.state.dispatcher.Dispatcher

/**
 * The root screen, determines which application screen we want to show given the current route
 * state.
 */
@Composable
fun RootScreen(dispatcher: Dispatcher, state: WorldState, getWindow: () -> Window) {
    MaterialTheme {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            when (state.activeScreen) {
                // NONE shows only a plain text label, not a screen.
                ActiveScreen.NONE -> Text("Closing")
                ActiveScreen.LOGIN -> LoginScreen(dispatcher)
                // The second argument is null when there are no sync connections and
                // LIST_SYNC_CONS otherwise; for example, with two existing connections
                // LIST_SYNC_CONS is passed.
                ActiveScreen.ADD_SYNC_CON -> AddSyncConScreen(
                        state.account,
                        if (state.syncConnections.isEmpty()) null else ActiveScreen.LIST_SYNC_CONS,
                        dispatcher,
                        getWindow
                )
                ActiveScreen.LIST_SYNC_CONS -> OverviewScreen(
                        state.syncConnections,
                        state.trayIconWorking,
                        state.apiState,
                        dispatcher
                )
            }
        }
    }
}
