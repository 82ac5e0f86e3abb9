/*
 * Three tests of syncing: a full engine pass against the stub server, Selection rule matching, and
 * SyncConnectionManager persistence and validation. The engine test logs in directly, creates a
 * space, and fills both a local folder and the remote "docs" folder inside the stub's data. A
 * coroutine started before the first pass collects the engine events for this connection.
 */
package quarivia.sync

import java.nio.file.Files
import java.nio.file.Path
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.EMAIL
import quarivia.PASSWORD
import quarivia.Stub
import quarivia.core.util.error.StandardException
import quarivia.sync.SyncEngineAction.*
import quarivia.sync.syncconnection.SyncConnectionManager

class SyncTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `a pass uploads and downloads, and a second pass does nothing`() = runBlocking {
        Stub(dir).use { stub ->
            stub.context().use { appContext ->
                appContext.sessionStore.setSession(appContext.userManagement.login(EMAIL, PASSWORD))
                val space = appContext.spaceFrontendService.createSpace(active = true, init = true)
                val local = Files.createDirectories(dir.resolve("local"))
                Files.writeString(local.resolve("a.txt"), "local")
                Files.writeString(local.resolve(".hidden"), "secret")
                Files.writeString(local.resolve("x.tmp"), "temporary")
                // The remote file is written straight into the stub's data folder files/<space
                // id>/docs, which the stub serves as that space's files. The connection maps its
                // local root onto "docs".
                val remote = Files.createDirectories(dir.resolve("server/files/${space.id}/docs"))
                Files.writeString(remote.resolve("r.txt"), "remote")

                // These rules exclude dot-named entries at the top and in subfolders, and .tmp
                // files, so .hidden and x.tmp must not be uploaded.
                val sc = appContext.syncConnectionManager.createSyncConnection(local, "docs", "+**,-.**,-**/.**,-**/*.tmp", space.id)
                val engine = appContext.syncEngineManager.getOrCreate(sc)
                val events = mutableListOf<SyncEngineEvent>()
                // UNDISPATCHED starts collecting at once, so the collector is subscribed before
                // the first pass emits anything.
                val collector = launch(start = CoroutineStart.UNDISPATCHED) {
                    appContext.syncEngineManager.events.collect { if (it.syncConId == sc.id) events += it.syncEngineEvent }
                }
                suspend fun pass(): List<SyncEngineEvent> {
                    events.clear()
                    engine.syncPass()
                    // The events are polled until SYNC_COMPLETED is the last one recorded, with a
                    // 5 s cap; the list is copied before it is returned.
                    withTimeout(5_000) { while (events.lastOrNull()?.action != SYNC_COMPLETED) delay(10) }
                    return events.toList()
                }

                // Within one pass, uploads are expected before downloads.
                assertEquals(
                    listOf(
                        SyncEngineEvent(SYNC_START),
                        SyncEngineEvent(UPLOAD_START, "a.txt"),
                        SyncEngineEvent(UPLOAD_DONE, "a.txt"),
                        SyncEngineEvent(DOWNLOAD_START, "r.txt"),
                        SyncEngineEvent(DOWNLOAD_DONE, "r.txt"),
                        SyncEngineEvent(SYNC_COMPLETED),
                    ),
                    pass(),
                )
                assertEquals("local", Files.readString(remote.resolve("a.txt")))
                assertEquals("remote", Files.readString(local.resolve("r.txt")))
                assertFalse(Files.exists(remote.resolve(".hidden")) || Files.exists(remote.resolve("x.tmp")))

                // Both sides already match, so the second pass must transfer nothing.
                assertEquals(listOf(SyncEngineEvent(SYNC_START), SyncEngineEvent(SYNC_COMPLETED)), pass())
                collector.cancel()
            }
        }
    }

    @Test
    fun `selection rules - the last matching rule decides, none matching excludes`() {
        // Rules are comma separated, + includes and - excludes, and the last matching rule
        // decides; a path no rule matches is excluded. "**" matches across slashes, while "*"
        // stays within one path segment.
        val default = Selection("+**,-.**,-**/.**,-**/*.tmp")
        assertTrue(default.includes("a.txt"))
        assertTrue(default.includes("dir/sub/a.txt"))
        for (excluded in listOf(".hidden", "dir/.hidden", ".git/config", "dir/.git/config", "x.tmp", "dir/x.tmp")) {
            assertFalse(default.includes(excluded), excluded)
        }
        val custom = Selection("+*.log,-debug*,+debug-keep.log")
        assertTrue(custom.includes("app.log"))
        // debug.log matches +*.log and then -debug*, so the later exclude wins. debug-keep.log
        // matches all three rules, and the final + includes it.
        assertFalse(custom.includes("debug.log"))
        assertTrue(custom.includes("debug-keep.log"))
        // "*" does not cross "/", so dir/app.log matches nothing. notes.txt also matches no rule,
        // so both are excluded.
        assertFalse(custom.includes("dir/app.log"))
        assertFalse(custom.includes("notes.txt"))
    }

    @Test
    fun `connections persist, and a file is refused as local folder`() {
        val file = Files.writeString(dir.resolve("file.txt"), "x")
        val manager = SyncConnectionManager(dir)
        // A regular file given as the local folder is refused with a StandardException naming the
        // path.
        val e = runCatching { manager.createSyncConnection(file, "", "+**", 1) }.exceptionOrNull()
        assertEquals("$file is not a folder", (e as StandardException).details)

        val first = manager.createSyncConnection(dir.resolve("one"), "", "+**", 1)
        val second = manager.createSyncConnection(dir.resolve("two"), "docs", "+**", 1)
        assertTrue(first.enabled)
        manager.modifySyncConnection(first.id, enabled = false)
        manager.removeSyncConnection(second.id)
        // A fresh manager on the same folder must see the change and the removal, which proves
        // they were stored on disk.
        assertEquals(listOf(first.copy(enabled = false)), SyncConnectionManager(dir).list())
    }
}
