/*
 * Drives ClientCli.execute end to end against the stub server and checks the exact text it prints.
 * For each command, run swaps System.out and System.err for in-memory streams, restores them even
 * if the command throws, and returns both outputs trimmed. All commands in a test share one
 * CloudAppContext, so the login session and connection ids from earlier commands carry into later
 * ones.
 */
package quarivia.client.cli

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.EMAIL
import quarivia.PASSWORD
import quarivia.Stub
import quarivia.context.AppContext

class ClientCliTest {
    @TempDir
    lateinit var dir: Path

    /**
     * Returns what the command printed on stdout and on stderr.
     */
    private fun AppContext.run(vararg args: String): Pair<String, String> {
        val (out, err) = ByteArrayOutputStream() to ByteArrayOutputStream()
        val (systemOut, systemErr) = System.out to System.err
        System.setOut(PrintStream(out, true))
        System.setErr(PrintStream(err, true))
        try {
            ClientCli.execute(this, arrayOf(*args))
        } finally {
            System.setOut(systemOut)
            System.setErr(systemErr)
        }
        // Trimming drops the trailing newline, which is why the expected strings have none.
        return out.toString().trim() to err.toString().trim()
    }

    @Test
    fun `login, add, list, disable, sync and remove`() {
        Stub(dir).use { stub ->
            stub.context().use { appContext ->
                val one = Files.createDirectories(dir.resolve("one"))
                Files.writeString(one.resolve("a.txt"), "a")
                assertEquals("Logged in as $EMAIL" to "", appContext.run("login", EMAIL, PASSWORD))
                // Connection ids count up from 1 in creation order. The second add also gives the
                // remote folder "docs"; the first leaves it empty.
                assertEquals("Added sync connection 1 for $one", appContext.run("add", one.toString()).first)
                assertEquals("Added sync connection 2 for ${dir.resolve("two")}", appContext.run("add", dir.resolve("two").toString(), "docs").first)
                appContext.run("disable", "2")
                // The tab-separated columns are id, on/off, local folder, remote folder (empty for
                // 1) and selection rules. Both connections got the same default rule string
                // because neither command gave one.
                assertEquals(
                    "1\ton\t$one\t\t+**,-.**,-**/.**,-**/*.tmp\n2\toff\t${dir.resolve("two")}\tdocs\t+**,-.**,-**/.**,-**/*.tmp",
                    appContext.run("list").first,
                )

                // Connection 2 is disabled, so only 1 syncs. In the path checked next, the 1 in
                // files/1 is the space id that the stub stores files under, not the connection id.
                assertEquals("1: Syncing\n1: Uploading a.txt\n1: Uploaded a.txt\n1: Idle", appContext.run("sync").first)
                assertEquals("a", Files.readString(dir.resolve("server/files/1/a.txt")))

                appContext.run("remove", "1")
                // After connection 1 is removed, connection 2 is the only line listed.
                assertTrue(appContext.run("list").first.startsWith("2\toff"))
            }
        }
    }

    @Test
    fun `errors print one line on stderr, unknown commands the usage`() {
        Stub(dir).use { stub ->
            stub.context().use { appContext ->
                assertEquals("" to "Not logged in - unknown session", appContext.run("add", dir.toString()))
                assertEquals("" to "Wrong email or password", appContext.run("login", EMAIL, "wrong"))
                assertEquals("" to "No sync connection with id 999", appContext.run("remove", "999"))
                assertTrue(appContext.run("bogus").first.startsWith("Usage:"))
                // Once the stub is stopped, a login must fail with a single stderr line that names
                // the server URL.
                stub.server.close()
                val (out, err) = appContext.run("login", EMAIL, PASSWORD)
                assertEquals("", out)
                assertTrue(err.startsWith("Server http://localhost:${stub.server.port} is unreachable") && err.lines().size == 1, err)
            }
        }
    }
}
