/*
 * Holds the world state and hands its changes to observers. applyUpdate swaps the state under a
 * lock and queues a notification on an unlimited channel. One coroutine, started in the given
 * scope, drains that channel in order, so observers see each (new, previous) pair in update order
 * but only after applyUpdate has returned. onChange and waitFor are both built on plain observers:
 * the first filters by a selected value, the second suspends until a predicate holds.
 */
package quarivia.client.ui.state.store

import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory
import quarivia.client.ui.state.WorldState

typealias StateObserver = suspend (WorldState, WorldState) -> Unit

/**
 * Holds the world state. Updates apply at once, in call order, from any thread; observers are
 * then called in scope with each (new, previous) pair, in the same order.
 */
class StateStore(scope: CoroutineScope, initialState: WorldState) {
    private val log = LoggerFactory.getLogger(javaClass.name)
    /**
     * A copy-on-write list lets observers be added or removed while a notification is iterating
     * over them.
     */
    private val observers = CopyOnWriteArrayList<StateObserver>()
    /**
     * The channel is unlimited, so trySend never fails for lack of room while the channel is open.
     */
    private val tasks = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    @Volatile
    var state: WorldState = initialState
        private set

    init {
        scope.launch {
            // Tasks run one at a time in the order they were sent; this loop ends when the scope
            // is cancelled.
            for (task in tasks) task()
        }
    }

    fun applyUpdate(description: String, update: (WorldState) -> WorldState) {
        // The lock keeps read, update, write and enqueue together, so concurrent updates neither
        // overwrite each other nor queue their notifications out of order.
        synchronized(this) {
            log.debug("Update: {}", description)
            val previous = state
            val new = update(previous)
            state = new
            tasks.trySend { notifyObservers(new, previous) }
        }
    }

    private suspend fun notifyObservers(new: WorldState, previous: WorldState) {
        for (observer in observers) {
            try {
                observer(new, previous)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                log.error("State observer failed", e)
            }
        }
    }

    fun addObserver(o: StateObserver) {
        observers.add(o)
    }

    fun removeObserver(o: StateObserver) {
        observers.remove(o)
    }

    /**
     * Values are compared with equals, so the action runs only when the selected part has changed.
     */
    fun <T> onChange(select: (WorldState) -> T, action: StateObserver) = addObserver { new, previous ->
        if (select(new) != select(previous)) action(new, previous)
    }

    /**
     * Returns 0 once the state meets the predicate and the observers have been called with it.
     */
    suspend fun waitFor(predicate: (WorldState) -> Boolean): Int {
        val reached = CompletableDeferred<Int>()
        val observer: StateObserver = { new, _ -> if (predicate(new)) reached.complete(0) }
        addObserver(observer)
        try {
            // When the predicate already holds, completion is queued behind pending notifications,
            // so waitFor returns only after the observers have seen the current state.
            if (predicate(state)) tasks.trySend { reached.complete(0) }
            return reached.await()
        } finally {
            // The observer is removed even when the wait is cancelled.
            removeObserver(observer)
        }
    }
}
