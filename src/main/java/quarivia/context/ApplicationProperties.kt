/*
 * Reads settings once, at construction.
 */
package quarivia.context

import java.util.Properties

/**
 * The settings in application.properties; a system property quarivia.KEY overrides KEY.
 */
class ApplicationProperties {
    private val properties = Properties().apply {
        // A missing resource leaves the settings empty instead of failing.
        ApplicationProperties::class.java.getResourceAsStream("/application.properties")?.use { load(it) }
    }

    private fun get(key: String): String? = System.getProperty("quarivia.$key") ?: properties.getProperty(key)

    /**
     * A missing apiUrl makes construction throw.
     */
    val apiUrl: String = get("apiUrl") ?: throw IllegalStateException("Setting apiUrl is missing")

    /**
     * A blank value counts as unset.
     */
    fun getTestUserOrNull(): String? = get("testUser")?.ifBlank { null }
}
