/*
 * Holds the user's home folder, read once when created.
 */
package quarivia.sync.io

import java.nio.file.Path

class PlatformFileManager {
    val homeDir: Path = Path.of(System.getProperty("user.home"))

    companion object {
        val instance = PlatformFileManager()
    }
}
