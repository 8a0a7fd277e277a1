// Stand-in for FlowMVI (pro.respawn.flowmvi), which the package registry does not serve: only the
// members this project calls, written from its callers.
package pro.respawn.flowmvi.dsl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState
import pro.respawn.flowmvi.api.PipelineContext
import pro.respawn.flowmvi.api.Store

/** Collects what a store is built from. */
class StoreBuilder<S : MVIState, I : MVIIntent, A : MVIAction> internal constructor() {
    internal var reducer: suspend PipelineContext<S, I, A>.(I) -> Unit = {}

    /** Sets the handler every intent goes through, one intent after the other. */
    fun reduce(reducer: suspend PipelineContext<S, I, A>.(intent: I) -> Unit) {
        this.reducer = reducer
    }
}

/** Builds a store that starts in [initial]. */
fun <S : MVIState, I : MVIIntent, A : MVIAction> store(
    initial: S,
    configure: StoreBuilder<S, I, A>.() -> Unit,
): Store<S, I, A> = ChannelStore(initial, StoreBuilder<S, I, A>().apply(configure).reducer)

private class ChannelStore<S : MVIState, I : MVIIntent, A : MVIAction>(
    initial: S,
    private val reducer: suspend PipelineContext<S, I, A>.(I) -> Unit,
) : Store<S, I, A> {
    private val mutableStates = MutableStateFlow(initial)
    private val intents = Channel<I>(Channel.UNLIMITED)
    private val actionChannel = Channel<A>(Channel.UNLIMITED)
    private var job: Job? = null

    override val states: StateFlow<S> = mutableStates.asStateFlow()
    override val actions: Flow<A> = actionChannel.receiveAsFlow()

    // Each call launches another loop on the same intent channel and replaces job, so close
    // cancels only the latest; FlowMVI instead throws when a running store is started again.
    override fun start(scope: CoroutineScope): Job =
        scope.launch {
            val context =
                object : PipelineContext<S, I, A>, CoroutineScope by this {
                    override suspend fun updateState(transform: suspend S.() -> S) {
                        mutableStates.value = mutableStates.value.transform()
                    }

                    override suspend fun action(action: A) {
                        actionChannel.send(action)
                    }
                }
            for (intent in intents) context.reducer(intent)
        }.also { job = it }

    override fun intent(intent: I) {
        intents.trySend(intent)
    }

    override fun close() {
        job?.cancel()
    }
}
