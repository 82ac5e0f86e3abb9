/*
 * A small sync engine: a full one (deletes, moves, conflicts) would outgrow its callers. A pass
 * uploads the selected local files that the space lacks or holds older or different, downloads
 * the remote files that are missing or older locally, and keeps modified times, so an unchanged
 * tree does nothing on the next pass. Deletes and moves are not synced.
 */
package quarivia.sync

import java.nio.file.Files
import java.nio.file.attribute.FileTime
import kotlin.io.path.isRegularFile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.slf4j.LoggerFactory
import quarivia.core.rpc.client.ApiClient
import quarivia.core.util.error.UnavailableException
import quarivia.sync.SyncEngineAction.*
import quarivia.sync.syncconnection.SyncConnection

data class RemoteFile(val path: String, val size: Long, val modified: Long)

class SyncEngine(
    @Volatile var syncConnection: SyncConnection,
    private val apiClient: ApiClient,
    private val scope: CoroutineScope,
    private val emit: suspend (SyncEngineEvent) -> Unit,
) {
    private val log = LoggerFactory.getLogger(javaClass.name)
    private val requests = Channel<Unit>(Channel.CONFLATED)
    private var job: Job? = null

    /**
     * While enabled, a pass runs at once, then on requestSync or every 30 seconds.
     */
    @Synchronized
    fun setEnabled(enabled: Boolean) {
        if (enabled && job == null) {
            job = scope.launch {
                while (true) {
                    syncPass()
                    withTimeoutOrNull(30_000) { requests.receive() }
                }
            }
        } else if (!enabled) {
            job?.cancel()
            job = null
        }
    }

    fun requestSync() {
        requests.trySend(Unit)
    }

    /**
     * One pass; a failing pass emits ERROR with the message and ends.
     */
    suspend fun syncPass() {
        emit(SyncEngineEvent(SYNC_START))
        try {
            transfer(syncConnection)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            log.info("Sync of {} failed", syncConnection.localDir, e)
            emit(SyncEngineEvent(ERROR, e.message ?: e.toString()))
            return
        }
        emit(SyncEngineEvent(SYNC_COMPLETED))
    }

    private suspend fun transfer(sc: SyncConnection) {
        val selection = Selection(sc.selection)
        val root = Files.createDirectories(sc.localDir)
        val prefix = sc.spaceDir.trim('/').let { if (it.isEmpty()) "" else "$it/" }
        val remote = apiClient.call<List<RemoteFile>>("GET", "/spaces/${sc.spaceId}/files")
            .filter { it.path.startsWith(prefix) }
            .associateBy { it.path.removePrefix(prefix) }
            .filterKeys(selection::includes)
        val local = Files.walk(root).use { paths -> paths.filter { it.isRegularFile() }.toList() }
            .associateBy { root.relativize(it).joinToString("/") }
            .filterKeys(selection::includes)

        for ((path, file) in local) {
            val modified = Files.getLastModifiedTime(file).toMillis()
            val r = remote[path]
            if (r != null && (r.modified > modified || r.modified == modified && r.size == Files.size(file))) continue
            emit(SyncEngineEvent(UPLOAD_START, path))
            try {
                apiClient.send("PUT", fileUrl(sc, prefix + path) + "&modified=$modified", Files.readAllBytes(file))
                emit(SyncEngineEvent(UPLOAD_DONE, path))
            } catch (e: Exception) {
                if (e is UnavailableException || e is CancellationException) throw e
                log.info("Upload of {} failed", file, e)
                emit(SyncEngineEvent(UPLOAD_FAILED, path))
            }
        }

        for ((path, r) in remote) {
            val file = root.resolve(path)
            if (Files.exists(file) && Files.getLastModifiedTime(file).toMillis() >= r.modified) continue
            emit(SyncEngineEvent(DOWNLOAD_START, path))
            val bytes = apiClient.send("GET", fileUrl(sc, r.path))
            Files.createDirectories(file.parent)
            Files.write(file, bytes)
            Files.setLastModifiedTime(file, FileTime.fromMillis(r.modified))
            emit(SyncEngineEvent(DOWNLOAD_DONE, path))
        }
    }

    private fun fileUrl(sc: SyncConnection, path: String) = "/spaces/${sc.spaceId}/file?path=${ApiClient.encode(path)}"
}
