/*
 * Keeps one engine per connection id, all in one supervised IO scope. Every engine sends its
 * events, tagged with the connection id, into one shared flow. close stops every engine's loop and
 * then cancels the scope.
 */
package quarivia.sync

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import quarivia.core.rpc.client.ApiClient
import quarivia.sync.syncconnection.SyncConnection

data class SyncConEvent(val syncConId: Int, val syncEngineEvent: SyncEngineEvent)

/**
 * One engine per connection id, kept current with the newest connection; their events in one
 * flow.
 */
class SyncEngineManager(private val apiClient: ApiClient) : AutoCloseable {
    /**
     * SupervisorJob keeps one engine's failing coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val engines = ConcurrentHashMap<Int, SyncEngine>()
    /**
     * Up to 64 buffered events let emitters continue past slow collectors; there is no replay, so
     * late subscribers miss earlier events.
     */
    private val eventFlow = MutableSharedFlow<SyncConEvent>(extraBufferCapacity = 64)
    val events: Flow<SyncConEvent> = eventFlow

    /**
     * compute is atomic per id; an existing engine keeps its loop and only takes the newer
     * connection.
     */
    fun getOrCreate(sc: SyncConnection): SyncEngine = engines.compute(sc.id) { _, engine ->
        engine?.apply { syncConnection = sc }
            ?: SyncEngine(sc, apiClient, scope) { eventFlow.emit(SyncConEvent(sc.id, it)) }
    }!!

    /**
     * Returns a copy, so later changes do not affect it.
     */
    fun list(): Map<Int, SyncEngine> = engines.toMap()

    override fun close() {
        engines.values.forEach { it.setEnabled(false) }
        scope.cancel()
    }
}
