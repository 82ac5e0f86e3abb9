/*
 * Checks three platform services. System properties take precedence over the defaults of
 * ApplicationProperties. JvmLogEventProcessor sends every level to a log file but only warning and
 * error messages to stderr in simplified mode. OperatingSystem.detect sorts os.name strings into
 * enum values. The first two tests change JVM-wide state (system properties, System.err) and
 * restore it in finally blocks, so later tests in the same JVM see the defaults again.
 */
package quarivia

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.slf4j.LoggerFactory
import quarivia.context.ApplicationProperties
import quarivia.core.jvm.logging.JvmLogEventProcessor
import quarivia.platform.util.OperatingSystem

class PlatformTest {
    @Test
    fun `a system property overrides a setting`() {
        assertEquals("http://localhost:8080", ApplicationProperties().apiUrl)
        assertNull(ApplicationProperties().getTestUserOrNull())
        // The properties are set only after the defaults have been checked. A new
        // ApplicationProperties is built for every read, so each assertion sees the current
        // properties rather than an earlier instance.
        System.setProperty("quarivia.apiUrl", "http://localhost:9")
        System.setProperty("quarivia.testUser", EMAIL)
        try {
            assertEquals("http://localhost:9", ApplicationProperties().apiUrl)
            assertEquals(EMAIL, ApplicationProperties().getTestUserOrNull())
        } finally {
            System.clearProperty("quarivia.apiUrl")
            System.clearProperty("quarivia.testUser")
        }
    }

    @Test
    fun `the log file gets every event, the simplified console only warning and error text`(@TempDir dir: Path) {
        val console = ByteArrayOutputStream()
        val systemErr = System.err
        // Autoflush is on, so every write reaches the in-memory buffer without an explicit flush.
        System.setErr(PrintStream(console, true))
        try {
            JvmLogEventProcessor.setInstance(JvmLogEventProcessor(dir, simplifiedCliOutput = true))
            val log = LoggerFactory.getLogger("quarivia.test")
            log.debug("debug line")
            log.warn("warn line", Exception("trace"))
            log.error("error line")
            // Shutdown runs before System.err is restored and before the file is read; the
            // assertions below expect all output to be written by then.
            JvmLogEventProcessor.shutdown()
        } finally {
            System.setErr(systemErr)
        }
        // Only the bare messages, each ending in a newline, may reach the console: no debug line,
        // no level prefix and no stack trace from the attached exception.
        assertEquals("warn line\nerror line\n", console.toString())
        val file = Files.readAllLines(dir.resolve("quarivia.log"))
        // The first line must hold some prefix, then the level, a bracketed field, the logger name
        // and the message.
        assertTrue(file[0].matches(Regex(".* DEBUG \\[.+] quarivia.test - debug line")), file[0])
        assertTrue(file.any { it.contains("java.lang.Exception: trace") })
        assertTrue(file.last().contains("ERROR") && file.last().endsWith("error line"))
    }

    @Test
    fun `operating systems are told apart by name`() {
        // "SunOS" matches none of the known families, so it must fall back to OTHER.
        val detected = listOf("Windows 11", "Mac OS X", "Linux", "SunOS").map { OperatingSystem.detect(it) }
        assertEquals(listOf(OperatingSystem.WINDOWS, OperatingSystem.MAC, OperatingSystem.LINUX, OperatingSystem.OTHER), detected)
    }
}
