// Stand-in for FlowMVI (pro.respawn.flowmvi), which the package registry does not serve: only the
// members this project calls, written from its callers.
package pro.respawn.flowmvi.api

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds a state [S], takes intents [I] and sends actions [A]. Intents sent before [start] wait
 * until it is started.
 */
interface Store<S : MVIState, I : MVIIntent, A : MVIAction> : AutoCloseable {
    val states: StateFlow<S>

    /** Each action reaches one collector. */
    val actions: Flow<A>

    /** Handles intents in [scope] until [close] or until the scope is cancelled. */
    fun start(scope: CoroutineScope): Job

    fun intent(intent: I)

    override fun close()
}

/** Owner of a [Store]. */
interface Container<S : MVIState, I : MVIIntent, A : MVIAction> {
    val store: Store<S, I, A>
}

/** What an intent handler may do: change the state and send actions; it is a scope of the store. */
interface PipelineContext<S : MVIState, I : MVIIntent, A : MVIAction> : CoroutineScope {
    suspend fun updateState(transform: suspend S.() -> S)

    suspend fun action(action: A)
}
