package com.vc.launcher.di

import com.vc.launcher.database.datasource.SoftwareReleasePackageLocalDataSource
import com.vc.launcher.disk.VcPosInstallDiskDataSource
import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.feature.installation_status.shared.usecase.LaunchVcPosHostUseCase
import com.vc.launcher.logic.gateway.VcPosHostProcessGateway
import com.vc.launcher.logic.model.SoftwareReleaseSyncState
import com.vc.launcher.logic.repository.SoftwareReleaseRepository
import com.vc.launcher.logic.repository.UserSettingsRepository
import com.vc.launcher.model.UserSettings
import com.vc.launcher.network.remote.software_release_package.datasource.SoftwareReleasePackageRemoteDataSource
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import org.koin.core.module.Module
import org.koin.core.module.dsl.factoryOf
import org.koin.core.module.dsl.singleOf
import org.koin.dsl.module
import org.koin.dsl.onClose

/** The HTTP client gives up on a connection that sends nothing for this long. */
private const val SOCKET_IDLE_TIMEOUT_MILLIS = 30_000L
/**
 * Limit for opening a connection, separate from the idle limit while data flows.
 */
private const val CONNECT_TIMEOUT_MILLIS = 10_000L

/**
 * Launcher classes the feature modules take from the graph, the stores seeded with what the
 * launcher knows at start.
 */
fun launcherModule(
    userSettings: UserSettings,
    softwareReleasePackage: SoftwareReleasePackageLocalModel?,
    syncState: SoftwareReleaseSyncState,
): Module = module {
    // There is one client for the whole graph. Stopping Koin runs onClose, which closes it.
    single {
        HttpClient(CIO) {
            // A download may take far longer than CIO's default request timeout; only a stalled
            // connection is cut.
            engine { requestTimeout = 0 }
            install(HttpTimeout) {
                socketTimeoutMillis = SOCKET_IDLE_TIMEOUT_MILLIS
                connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS
            }
        }
    } onClose { it?.close() }
    singleOf(::SoftwareReleasePackageRemoteDataSource)
    // These are singletons, so every consumer reads and updates the same seeded in-memory state.
    single { SoftwareReleasePackageLocalDataSource(softwareReleasePackage) }
    single { SoftwareReleaseRepository(syncState) }
    single { UserSettingsRepository(userSettings) }
    singleOf(::VcPosHostProcessGateway)
    singleOf(::VcPosInstallDiskDataSource)
    // A factory, so each injection gets a new use case around the single gateway.
    factoryOf(::LaunchVcPosHostUseCase)
}
