// Stand-in for FlowMVI (pro.respawn.flowmvi), which the package registry does not serve: only the
// members this project calls, written from its callers.
package pro.respawn.flowmvi.essenty.dsl

import com.arkivanov.essenty.instancekeeper.InstanceKeeper
import com.arkivanov.essenty.instancekeeper.InstanceKeeperOwner
import com.arkivanov.essenty.instancekeeper.getOrCreate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/** A coroutine scope kept in the owner's instance keeper, cancelled when the keeper is destroyed. */
fun InstanceKeeperOwner.retainedScope(): CoroutineScope =
    instanceKeeper.getOrCreate(RetainedScopeKey) { RetainedScope() }.scope

private object RetainedScopeKey

private class RetainedScope : InstanceKeeper.Instance {
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onDestroy() {
        scope.cancel()
    }
}
