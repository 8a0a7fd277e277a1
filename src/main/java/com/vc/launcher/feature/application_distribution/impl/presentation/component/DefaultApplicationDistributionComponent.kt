package com.vc.launcher.feature.application_distribution.impl.presentation.component

import com.arkivanov.decompose.ComponentContext
import com.arkivanov.essenty.instancekeeper.getOrCreate
import com.vc.launcher.feature.application_distribution.api.component.ApplicationDistributionComponent
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionAction
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionContainer
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionIntent
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionState
import pro.respawn.flowmvi.api.Store
import pro.respawn.flowmvi.essenty.dsl.retainedScope
import pro.respawn.flowmvi.essenty.internal.retained
import kotlin.reflect.typeOf

/**
 * Корень Decompose-компонента фичи.
 *
 * Хранилище создаётся фабрикой [ApplicationDistributionContainer.Factory] и
 * переживает изменения конфигурации через [retained] из Essenty + FlowMVI:
 * `retainedStore` сохраняет экземпляр [Store] в InstanceKeeper, а
 * `retainedScope` — корутин-скоуп на весь срок жизни источника.
 */
public class DefaultApplicationDistributionComponent(
    context: ComponentContext,
    containerFactory: ApplicationDistributionContainer.Factory,
) : ApplicationDistributionComponent,
    ComponentContext by context,
    Store<ApplicationDistributionState, ApplicationDistributionIntent, ApplicationDistributionAction> by context.retainedStore(containerFactory) {

    public fun interface Factory : ApplicationDistributionComponent.Factory {
        override fun create(context: ComponentContext): DefaultApplicationDistributionComponent
    }
}

/**
 * Создаёт и удерживает через изменения конфигурации [Store] из переданной
 * фабрики контейнеров, отделяя его жизненный цикл от жизненного цикла
 * пересоздаваемых компонентов Decompose. Ключом служит тип состояния.
 */
private fun ComponentContext.retainedStore(
    containerFactory: ApplicationDistributionContainer.Factory,
): Store<ApplicationDistributionState, ApplicationDistributionIntent, ApplicationDistributionAction> {
    // The scope is taken from the instance keeper, so it outlives each component instance. The
    // retained store runs in it until the keeper is destroyed.
    val scope = retainedScope()
    // The kept instance comes back without the Store type arguments, so this cast cannot be
    // checked at runtime.
    @Suppress("UNCHECKED_CAST")
    return instanceKeeper
        .getOrCreate(typeOf<ApplicationDistributionState>()) {
            // The factory runs only when the keeper has no entry for this key. After the component
            // is recreated, the already retained store is returned and no new container is built.
            containerFactory.create().store.retained(scope)
        } as Store<ApplicationDistributionState, ApplicationDistributionIntent, ApplicationDistributionAction>
}
