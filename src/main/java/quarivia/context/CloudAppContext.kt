/*
 * Builds the services in dependency order. The stores come first, then one ApiClient that sends
 * the stored session, then the services that share that client.
 */
package quarivia.context

import quarivia.core.rpc.client.ApiClient
import quarivia.core.space.frontend.SpaceFrontendService
import quarivia.core.user.CredentialStore
import quarivia.core.user.SessionStore
import quarivia.core.user.UserManagement
import quarivia.sync.SyncEngineManager
import quarivia.sync.syncconnection.SyncConnectionManager

/**
 * The services on the app data folder, talking to the cloud server at the apiUrl setting.
 */
class CloudAppContext(appDataFolder: AppDataFolder) : AppContext, AutoCloseable {
    val applicationProperties = ApplicationProperties()
    override val credentialStore = CredentialStore(appDataFolder.dir)
    override val sessionStore = SessionStore(appDataFolder.dir)
    /**
     * Because this one client is shared, its API state reflects the requests of every service.
     */
    private val apiClient = ApiClient(applicationProperties.apiUrl, sessionStore)
    override val userManagement = UserManagement(apiClient, credentialStore)
    override val spaceFrontendService = SpaceFrontendService(apiClient)
    override val syncConnectionManager = SyncConnectionManager(appDataFolder.dir)
    override val syncEngineManager = SyncEngineManager(apiClient)
    override val apiStateEventBus = apiClient.apiState

    /**
     * The sync engines are stopped before the client shuts down its executor.
     */
    override fun close() {
        syncEngineManager.close()
        apiClient.close()
    }
}
