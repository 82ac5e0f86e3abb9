/*
 * Bundles the services that actions and the command-line mode use: the login and session stores,
 * user and space services, the sync connection and engine managers, and a flow of server
 * reachability.
 */
package quarivia.context

import kotlinx.coroutines.flow.Flow
import quarivia.core.rpc.client.ApiState
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.user.CredentialStore
import quarivia.core.user.SessionStore
import quarivia.core.user.UserManagement
import quarivia.sync.SyncEngineManager
import quarivia.sync.syncconnection.SyncConnectionManager

/**
 * The services the actions work with.
 */
interface AppContext {
    val credentialStore: CredentialStore
    val sessionStore: SessionStore
    val userManagement: UserManagement
    val spaceFrontendService: SpaceFrontendService
    val syncConnectionManager: SyncConnectionManager
    val syncEngineManager: SyncEngineManager
    val apiStateEventBus: Flow<ApiState>
}
