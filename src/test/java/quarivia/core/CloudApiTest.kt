/*
 * Tests the client against the stub server. Covered here: login through LoginAction, storage of
 * the session and credentials, and error messages from the server reaching
 * StandardException.details. Also covered: InitSessionAction with stored credentials but no
 * session, and ApiClient's apiState as the server goes from unreachable to answering.
 */
package quarivia.core

import java.net.ServerSocket
import java.nio.file.Path
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertInstanceOf
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import quarivia.EMAIL
import quarivia.PASSWORD
import quarivia.StateDispatcher
import quarivia.Stub
import quarivia.client.ui.action.InitSessionAction
import quarivia.client.ui.action.LoginAction
import quarivia.client.ui.state.ActiveScreen
import quarivia.core.rpc.client.ApiClient
import quarivia.core.rpc.client.ApiState
import quarivia.core.user.LoginCredentials
import quarivia.core.user.SessionStore
import quarivia.core.util.error.StandardException
import quarivia.core.util.error.UnavailableException
import quarivia.stub.StubServer

class CloudApiTest {
    @TempDir
    lateinit var dir: Path

    @Test
    fun `login with the right password stores the session and creates the first space`() = runBlocking {
        Stub(dir).use { stub ->
            stub.context().use { appContext ->
                val dispatcher = StateDispatcher(appContext)
                // A successful LoginAction must store a session and the email, set loggedIn,
                // switch to ADD_SYNC_CON and create exactly one space. The state's space list must
                // equal what the service lists.
                dispatcher.runUiAction(LoginAction(EMAIL, PASSWORD))
                assertNotNull(appContext.sessionStore.getSessionOrNull())
                assertEquals(EMAIL, appContext.credentialStore.getLoginCredentialsOrNull()?.email)
                assertTrue(dispatcher.state.loggedIn)
                assertEquals(ActiveScreen.ADD_SYNC_CON, dispatcher.state.activeScreen)
                assertEquals(appContext.spaceFrontendService.listSpaces(), dispatcher.state.account.spaces)
                assertEquals(1, dispatcher.state.account.spaces.size)
            }
        }
    }

    @Test
    fun `wrong password and empty fields bring the server's message`() = runBlocking {
        Stub(dir).use { stub ->
            stub.context().use { appContext ->
                for ((password, message) in listOf("wrong" to "Wrong email or password", "" to "Please enter email and password")) {
                    val e = runCatching { appContext.userManagement.login(EMAIL, password) }.exceptionOrNull()
                    assertEquals(message, (e as StandardException).details)
                }
                // Failed logins must leave no credentials stored.
                assertFalse(appContext.credentialStore.isLoginConfigured())
                // The id is arbitrary: the stub checks the session before it looks up any space,
                // so the 401 message is expected.
                val unknownSpace = runCatching { appContext.spaceFrontendService.loadSpace(42) }.exceptionOrNull()
                assertEquals("Not logged in - unknown session", (unknownSpace as StandardException).details)
            }
        }
    }

    @Test
    fun `a stored login without a session shows the login screen`() = runBlocking {
        Stub(dir).use { stub ->
            stub.context().use { appContext ->
                appContext.credentialStore.setLoginCredentials(LoginCredentials(EMAIL))
                val dispatcher = StateDispatcher(appContext)
                dispatcher.runUiAction(InitSessionAction())
                assertEquals(ActiveScreen.LOGIN, dispatcher.state.activeScreen)
                assertFalse(dispatcher.state.loggedIn)
            }
        }
    }

    @Test
    fun `an unreachable server sets UNREACHABLE, and the next answer sets OKAY`() = runBlocking {
        // Opening and closing a ServerSocket finds a free port with nothing listening on it. The
        // same port is then reused for the stub, so the client's URL stays valid.
        val port = ServerSocket(0).use { it.localPort }
        ApiClient("http://localhost:$port", SessionStore(dir)).use { client ->
            val e = runCatching { client.send("GET", "/spaces") }.exceptionOrNull()
            assertInstanceOf(UnavailableException::class.java, e)
            assertEquals(ApiState.UNREACHABLE, client.apiState.value)

            StubServer(port, dir.resolve("server"), listOf()).use {
                // The result is ignored. Without a session the stub answers 401, but any answer
                // shows the server is reachable, so the state must return to OKAY.
                runCatching { client.send("GET", "/spaces") }
                assertEquals(ApiState.OKAY, client.apiState.value)
            }
        }
    }
}
