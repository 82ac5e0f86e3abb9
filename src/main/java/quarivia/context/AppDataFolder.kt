package quarivia.context

import java.nio.file.Files
import java.nio.file.Path

/**
 * The folder that holds the client's data; it and its logs folder are created.
 */
class AppDataFolder(val dir: Path) {
    val logDir: Path = Files.createDirectories(dir.resolve("logs"))

    companion object {
        fun createDefault() = AppDataFolder(Path.of(System.getProperty("user.home"), ".quarivia"))
    }
}
