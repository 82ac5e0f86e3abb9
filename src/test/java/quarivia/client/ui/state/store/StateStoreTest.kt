/*
 * Tests StateStore: updates from several threads reach observers in call order, a removed observer
 * hears nothing more, onChange fires only when its selected part changes, and waitFor behaves as
 * expected. withStore builds each store on a Dispatchers.Default scope, runs the block under a 10
 * s timeout and cancels the scope afterwards, so store coroutines do not outlive the test.
 */
package quarivia.client.ui.state.store

import kotlin.concurrent.thread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import quarivia.client.ui.state.AccountState
import quarivia.client.ui.state.ActiveScreen
import quarivia.emptyWorld
import quarivia.core.space.backend.api.Space

class StateStoreTest {
    private fun withStore(block: suspend CoroutineScope.(StateStore) -> Unit) = runBlocking {
        val scope = CoroutineScope(Dispatchers.Default)
        try {
            withTimeout(10_000) { block(StateStore(scope, emptyWorld())) }
        } finally {
            scope.cancel()
        }
    }

    @Test
    fun `updates from several threads reach observers in call order until removed`() = withStore { store ->
        val seen = mutableListOf<Pair<Int, Int>>()
        // The observer gets the new and the previous state; recording both sizes shows whether
        // each notification covers exactly one added space.
        val observer: StateObserver = { new, previous -> seen += new.account.spaces.size to previous.account.spaces.size }
        store.addObserver(observer)
        val addSpace = { store.applyUpdate("add") { it.copy(account = AccountState(it.account.spaces + Space(1, 1, true, true, "k", 0, null))) } }
        // Two threads add 100 spaces each, 200 updates in all, racing each other.
        listOf(thread { repeat(100) { addSpace() } }, thread { repeat(100) { addSpace() } }).forEach { it.join() }
        store.waitFor { it.account.spaces.size == 200 }
        // Expected pairs are (1,0), (2,1) … (200,199): every update builds on the result of the
        // one before, none is lost, and observers see them in order.
        assertEquals((1..200).map { it to it - 1 }, seen)

        store.removeObserver(observer)
        // The 201st update still applies to the state, but the removed observer records nothing,
        // so seen stays at 200.
        addSpace()
        store.waitFor { it.account.spaces.size == 201 }
        assertEquals(200, seen.size)
    }

    @Test
    fun `onChange acts only when its part changed`() = withStore { store ->
        val screens = mutableListOf<ActiveScreen>()
        // The selector picks activeScreen. The loggedIn and shutdownRequested updates leave it
        // unchanged, so only LOGIN and then NONE are recorded.
        store.onChange({ it.activeScreen }) { new, _ -> screens += new.activeScreen }
        store.applyUpdate("login") { it.copy(activeScreen = ActiveScreen.LOGIN) }
        store.applyUpdate("logged in") { it.copy(loggedIn = true) }
        store.applyUpdate("close") { it.copy(activeScreen = ActiveScreen.NONE) }
        store.applyUpdate("done") { it.copy(shutdownRequested = true) }
        // The test relies on the onChange callbacks for earlier updates having run by the time
        // waitFor sees the last update.
        store.waitFor { it.shutdownRequested }
        assertEquals(listOf(ActiveScreen.LOGIN, ActiveScreen.NONE), screens)
    }

    @Test
    fun `waitFor returns 0 once the state meets the predicate`() = withStore { store ->
        val waiting = async { store.waitFor { it.shutdownRequested } }
        store.applyUpdate("other") { it.copy(loggedIn = true) }
        store.applyUpdate("shutdown") { it.copy(shutdownRequested = true) }
        // waitFor yields 0 both after waiting and when the state already meets the predicate.
        assertEquals(0, waiting.await())
        assertEquals(0, store.waitFor { it.loggedIn })
    }
}
