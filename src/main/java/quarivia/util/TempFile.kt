/*
 * Gives the JVM's temporary directory as a Path, reading the java.io.tmpdir property again on
 * every access.
 */
package quarivia.util

import java.nio.file.Path

object TempFile {
    val defaultTempPath: Path
        get() = Path.of(System.getProperty("java.io.tmpdir"))
}
