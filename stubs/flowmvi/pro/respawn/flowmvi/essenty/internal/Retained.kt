// Stand-in for FlowMVI (pro.respawn.flowmvi), which the package registry does not serve: only the
// members this project calls, written from its callers.
package pro.respawn.flowmvi.essenty.internal

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import kotlinx.coroutines.CoroutineScope
import pro.respawn.flowmvi.api.MVIAction
import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.MVIState
import pro.respawn.flowmvi.api.Store

/** Starts the store in [scope] and wraps it for an instance keeper, which closes it on destroy. */
fun <S : MVIState, I : MVIIntent, A : MVIAction> Store<S, I, A>.retained(scope: CoroutineScope): RetainedStore<S, I, A> =
    RetainedStore(this).also { start(scope) }

class RetainedStore<S : MVIState, I : MVIIntent, A : MVIAction>(
    private val store: Store<S, I, A>,
) : Store<S, I, A> by store,
    InstanceKeeper.Instance {
    override fun onDestroy() {
        store.close()
    }
}
