package quarivia.core.user

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import java.nio.file.Files
import java.nio.file.Path
import quarivia.core.rpc.client.ApiClient

data class LoginCredentials(val email: String)

private val mapper = jacksonObjectMapper()

/**
 * The login (email) of this client, kept in the app data folder.
 */
class CredentialStore(dir: Path) {
    private val file = dir.resolve("login.json")

    fun getLoginCredentialsOrNull(): LoginCredentials? =
        if (Files.exists(file)) mapper.readValue<LoginCredentials>(file.toFile()) else null

    fun setLoginCredentials(credentials: LoginCredentials) = mapper.writeValue(file.toFile(), credentials)

    fun isLoginConfigured(): Boolean = getLoginCredentialsOrNull() != null
}

/**
 * The session token the server handed out at login, kept in the app data folder.
 */
class SessionStore(dir: Path) {
    private val file = dir.resolve("session")

    fun getSessionOrNull(): String? = if (Files.exists(file)) Files.readString(file) else null

    fun setSession(session: String) {
        Files.writeString(file, session)
    }
}

class UserManagement(private val apiClient: ApiClient, private val credentialStore: CredentialStore) {
    /**
     * Returns the session; stores the login once the server accepted it.
     */
    suspend fun login(email: String, password: String): String {
        val answer: Map<String, String> = apiClient.call("POST", "/login", mapOf("email" to email, "password" to password))
        credentialStore.setLoginCredentials(LoginCredentials(email))
        return answer.getValue("token")
    }
}
