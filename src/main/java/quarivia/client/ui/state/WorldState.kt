/*
 * Bundles account, API state, connection states, active screen and flags into one immutable
 * snapshot; dummy gives a logged-in state on the connection list with no connections.
 */
package quarivia.client.ui.state

import quarivia.core.rpc.client.ApiState

data class WorldState(
    val account: AccountState,
    val apiState: ApiState,
    val syncConnections: List<SyncConnectionState>,
    val activeScreen: ActiveScreen,
    val shutdownRequested: Boolean,
    val loggedIn: Boolean,

    val trayIconWorking: Boolean = true
) {
    companion object {
        fun dummy(): WorldState {
            return WorldState(
                AccountState.dummy(),
                ApiState.OKAY,
                listOf(),
                ActiveScreen.LIST_SYNC_CONS,
                false,
                true
            )
        }
    }
}
