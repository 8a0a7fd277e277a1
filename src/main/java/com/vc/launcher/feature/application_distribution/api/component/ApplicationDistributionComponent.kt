/*
 * Declares the feature's component as a FlowMVI store of its state, intents and actions. Its
 * factory builds one component for each Decompose component context.
 */
package com.vc.launcher.feature.application_distribution.api.component

import com.arkivanov.decompose.ComponentContext
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionAction
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionIntent
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionState
import pro.respawn.flowmvi.api.Store

/**
 * Компонент фичи дистрибуции VC-POS: хранилище её состояния, интентов и действий.
 */
public interface ApplicationDistributionComponent :
    Store<ApplicationDistributionState, ApplicationDistributionIntent, ApplicationDistributionAction> {

    /**
     * Main supplies a context built on its own lifecycle registry, which it resumes and later
     * destroys.
     */
    public fun interface Factory {
        public fun create(context: ComponentContext): ApplicationDistributionComponent
    }
}
