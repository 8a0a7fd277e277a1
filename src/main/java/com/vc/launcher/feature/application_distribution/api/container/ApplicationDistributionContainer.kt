/*
 * Declares the feature's FlowMVI container over the same state, intent and action types, which its
 * factory creates without arguments.
 */
package com.vc.launcher.feature.application_distribution.api.container

import pro.respawn.flowmvi.api.Container

/**
 * Контейнер MVI фичи дистрибуции VC-POS.
 */
public interface ApplicationDistributionContainer :
    Container<ApplicationDistributionState, ApplicationDistributionIntent, ApplicationDistributionAction> {

    public fun interface Factory {
        public fun create(): ApplicationDistributionContainer
    }
}
