/*
 * Koin module that wires the application distribution feature into one dependency graph. It pulls
 * in the platform module, then registers the error logger and artifact repository as shared
 * singletons and the three use cases as factories. For presentation, it registers factory objects
 * rather than the objects themselves. Resolving the component factory and calling it builds a
 * component, which receives the container factory from this same graph.
 */
package com.vc.launcher.feature.application_distribution.impl.di

import com.vc.launcher.feature.application_distribution.api.component.ApplicationDistributionComponent
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionContainer
import com.vc.launcher.feature.application_distribution.impl.data.download.logging.ArtifactDownloadErrorLoggerImpl
import com.vc.launcher.feature.application_distribution.impl.data.impl.ApplicationArtifactRepositoryImpl
import com.vc.launcher.feature.application_distribution.impl.domain.port.ArtifactDownloadErrorLogger
import com.vc.launcher.feature.application_distribution.impl.domain.repository.ApplicationArtifactRepository
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.DownloadApplicationArtifactUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.InstallVcPosFromDownloadsUseCase
import com.vc.launcher.feature.application_distribution.impl.domain.usecase.ResolveApplicationArtifactOnDiskReadinessUseCase
import com.vc.launcher.feature.application_distribution.impl.presentation.component.DefaultApplicationDistributionComponent
import com.vc.launcher.feature.application_distribution.impl.presentation.container.ApplicationDistributionContainerImpl
import kotlinx.coroutines.Dispatchers
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.bind
import org.koin.dsl.module

/** Фича дистрибуции VC-POS. */
public val applicationDistributionFeatureModule: Module = module {
    // Definitions from the included module join this graph, so the get() calls below can be
    // satisfied by them.
    includes(applicationDistributionPlatformModule)

    // One shared instance is created lazily and can be resolved by either the implementation type
    // or the bound interface.
    singleOf(::ArtifactDownloadErrorLoggerImpl) bind ArtifactDownloadErrorLogger::class
    singleOf(::ApplicationArtifactRepositoryImpl) bind ApplicationArtifactRepository::class
    // A new instance is built on each resolution, with constructor arguments looked up by type.
    factoryOf(::DownloadApplicationArtifactUseCase)
    // Written out by hand so the fourth argument is always Dispatchers.IO, not a value looked up
    // in the graph.
    factory {
        ResolveApplicationArtifactOnDiskReadinessUseCase(
            get(),
            get(),
            get(),
            Dispatchers.IO,
        )
    }
    factoryOf(::InstallVcPosFromDownloadsUseCase)

    // --- Presentation wiring (container + component) ---
    factory {
        // The seven get() calls run each time the returned factory is invoked, so every call
        // builds a new container.
        ApplicationDistributionContainerImpl.Factory {
            ApplicationDistributionContainerImpl(
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
                get(),
            )
        }
    } bind ApplicationDistributionContainer.Factory::class
    factory {
        // The caller supplies the context, and the container factory is looked up only when this
        // factory is invoked.
        DefaultApplicationDistributionComponent.Factory { context ->
            DefaultApplicationDistributionComponent(
                context,
                get<ApplicationDistributionContainer.Factory>(),
            )
        }
    } bind ApplicationDistributionComponent.Factory::class
}
