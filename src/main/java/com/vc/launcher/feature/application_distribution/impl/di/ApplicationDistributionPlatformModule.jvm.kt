/*
 * Registers the JVM implementations for artifact disk storage, the install repository and process
 * termination, so common code that asks Koin for the interfaces receives these platform classes.
 */
package com.vc.launcher.feature.application_distribution.impl.di

import com.vc.launcher.disk.ApplicationArtifactDiskDataSource
import com.vc.launcher.disk.JvmApplicationArtifactDiskDataSource
import com.vc.launcher.feature.application_distribution.impl.data.impl.JvmVcPosInstallRepository
import com.vc.launcher.feature.application_distribution.impl.domain.repository.VcPosInstallRepository
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.JvmTerminateVcPosProcessesUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.TerminateVcPosProcessesUseCase
import com.vc.launcher.logic.gateway.VcPosHostProcessGateway
import org.koin.core.module.Module
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Supplies the JVM bindings the feature module includes, binding each JVM implementation to
 * its common interface.
 */
val applicationDistributionPlatformModule: Module = module {
    // singleOf fills the constructor's parameters from the container and keeps one shared
    // instance, and bind makes lookups by the interface type return that instance.
    singleOf(::JvmApplicationArtifactDiskDataSource) bind ApplicationArtifactDiskDataSource::class
    singleOf(::JvmVcPosInstallRepository) bind VcPosInstallRepository::class

    // As a factory, each request builds a new use case, and resolution fails at runtime unless the
    // container can supply the process gateway.
    factory<TerminateVcPosProcessesUseCase> {
        JvmTerminateVcPosProcessesUseCase(get<VcPosHostProcessGateway>())
    }
}
