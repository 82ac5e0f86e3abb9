/*
 * Keeps every connection in one JSON file. Each change reads the whole list, edits it and writes
 * it all back. Synchronized methods keep such read-modify-write steps from interleaving within one
 * instance.
 */
package quarivia.sync.syncconnection

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.nio.file.Files
import java.nio.file.Path
import quarivia.core.util.error.StandardException

/**
 * The sync connections, kept in the app data folder.
 */
class SyncConnectionManager(dir: Path) {
    private val file = dir.resolve("sync-connections.json")
    private val mapper = jacksonObjectMapper()

    @Synchronized
    fun list(): List<SyncConnection> = if (Files.exists(file)) mapper.readValue(file.toFile()) else listOf()

    /**
     * New connections are enabled; a local path that is not a folder is refused.
     */
    @Synchronized
    fun createSyncConnection(localPath: Path, remotePath: String, selection: String, spaceId: Int): SyncConnection {
        // A path that does not exist yet is accepted.
        if (Files.exists(localPath) && !Files.isDirectory(localPath)) {
            throw StandardException("$localPath is not a folder")
        }
        val all = list()
        // The new id is the highest id plus one: ids 1, 2, 5 give 6, and an empty list gives 1.
        // Deleting the highest id lets that id be reused.
        val sc = SyncConnection((all.maxOfOrNull { it.id } ?: 0) + 1, localPath.toAbsolutePath(), spaceId, remotePath, selection, true)
        save(all + sc)
        return sc
    }

    @Synchronized
    fun removeSyncConnection(id: Int) = save(list().filter { it.id != id })

    @Synchronized
    fun modifySyncConnection(id: Int, enabled: Boolean): SyncConnection {
        val all = list()
        // The new flag is only stored; engines are not started or stopped here.
        val sc = all.find { it.id == id }?.copy(enabled = enabled) ?: throw StandardException("No sync connection with id $id")
        save(all.map { if (it.id == id) sc else it })
        return sc
    }

    private fun save(all: List<SyncConnection>) = mapper.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), all)
}
