package quarivia.client.util

/**
 * Client, Java and OS versions, for the log, the drawer and error reports.
 */
object HostInfo {
    val clientInfos: List<String> by lazy {
        val version = HostInfo::class.java.`package`?.implementationVersion ?: "dev"
        listOf(
            "Quarivia client $version",
            "Java ${System.getProperty("java.version")} (${System.getProperty("java.vendor")})",
            "${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})",
        )
    }
}
