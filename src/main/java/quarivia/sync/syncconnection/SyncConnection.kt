package quarivia.sync.syncconnection

import java.nio.file.Path

/**
 * Syncs localDir with the folder spaceDir of a space; selection says which files take part.
 */
data class SyncConnection(
    val id: Int,
    val localDir: Path,
    val spaceId: Int,
    val spaceDir: String,
    val selection: String,
    val enabled: Boolean,
)
