package quarivia.sync

enum class SyncEngineAction {
    SYNC_START,
    SYNC_COMPLETED,
    UPLOAD_START,
    UPLOAD_DONE,
    UPLOAD_FAILED,
    DOWNLOAD_START,
    DOWNLOAD_DONE,
    MOVED,
    ERROR
}

/**
 * param1 is the file's path (or the error message), param2 a move's target.
 */
data class SyncEngineEvent(
    val action: SyncEngineAction,
    val param1: String? = null,
    val param2: String? = null,
)
