/*
 * Classifies the system by the start of the lowercased name: "Windows 11" gives WINDOWS, "Mac OS
 * X" gives MAC, "Linux" gives LINUX, and anything else gives OTHER.
 */
package quarivia.platform.util

enum class OperatingSystem {
    WINDOWS,
    MAC,
    LINUX,
    OTHER;

    companion object {
        fun detect(osName: String = System.getProperty("os.name")): OperatingSystem {
            val name = osName.lowercase()
            return when {
                name.startsWith("windows") -> WINDOWS
                name.startsWith("mac") -> MAC
                name.startsWith("linux") -> LINUX
                else -> OTHER
            }
        }
    }
}
