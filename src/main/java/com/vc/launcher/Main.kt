/*
 * Runs the application distribution feature from a console. It reads a properties file into the
 * settings, the release package and the installed sync revision that seed the Koin graph, then
 * builds the feature component from that graph under a resumed lifecycle. Each line of standard
 * input becomes an intent. Meanwhile two coroutines on the default dispatcher print every state
 * and action the component emits. End of input or `quit` ends the loop, and then the lifecycle,
 * the printing scope and Koin are shut down in that order.
 */
package com.vc.launcher

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.vc.launcher.di.launcherModule
import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.feature.application_distribution.api.component.ApplicationDistributionComponent
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionAction
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionIntent
import com.vc.launcher.feature.application_distribution.impl.di.applicationDistributionFeatureModule
import com.vc.launcher.logic.model.SoftwareReleaseSyncState
import com.vc.launcher.model.UserSettings
import java.nio.file.Files
import java.nio.file.Paths
import java.util.Properties
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin

private const val COMMANDS = "commands: check | download | install | quit"

/**
 * Launcher start: `main <launcher.properties>`. Reads the settings and the release package from
 * the file, then takes one command per line from standard input and prints each new state and
 * each action of the application distribution feature.
 */
fun main(args: Array<String>) {
    // With no argument or with more than one, singleOrNull gives null and the process exits with
    // status 2 before anything is started.
    val propertiesPath = args.singleOrNull()
    if (propertiesPath == null) {
        System.err.println("usage: launcher <launcher.properties>")
        exitProcess(2)
    }
    // Files.newBufferedReader reads the file as UTF-8, and a missing file throws here, so main
    // ends before Koin is started.
    val properties = Properties().apply { Files.newBufferedReader(Paths.get(propertiesPath)).use(::load) }
    val koin =
        startKoin {
            // The install directory starts null and the last downloaded sync revision starts
            // unknown; only the installed revision comes from the file, and a non-numeric value
            // there throws from toInt.
            modules(
                applicationDistributionFeatureModule,
                launcherModule(
                    userSettings = UserSettings(
                        installerPackagesDirectoryPath = properties.value("installerPackagesDirectoryPath"),
                        applicationInstallDirectory = null,
                    ),
                    softwareReleasePackage = properties.softwareReleasePackage(),
                    syncState = SoftwareReleaseSyncState(
                        installedRevision = properties.value("installedSyncRevision")?.toInt(),
                        syncRevision = null,
                    ),
                ),
            )
        }.koin

    val lifecycle = LifecycleRegistry()
    // The component's context wraps this registry, and resume moves the registry to its resumed
    // state before the first intent is sent.
    val component = koin.get<ApplicationDistributionComponent.Factory>().create(DefaultComponentContext(lifecycle))
    lifecycle.resume()

    // The main thread blocks in readlnOrNull, so the printing runs in its own scope, which is
    // cancelled only after the loop ends.
    val printScope = CoroutineScope(Dispatchers.Default)
    printScope.launch { component.states.collect { state -> println("state: $state") } }
    printScope.launch { component.actions.collect { action -> println("action: ${action.describe()}") } }

    println(COMMANDS)
    while (true) {
        // readlnOrNull gives null at end of input, which leaves the loop just as `quit` does;
        // blanks are trimmed, so ` check ` still matches, and an empty line prints the command
        // list.
        when (readlnOrNull()?.trim() ?: break) {
            "check" -> component.intent(ApplicationDistributionIntent.CheckArtifact)
            "download" -> component.intent(ApplicationDistributionIntent.DownloadArtifact)
            "install" -> component.intent(ApplicationDistributionIntent.InstallAndLaunch)
            "quit" -> break
            else -> println(COMMANDS)
        }
    }
    // Teardown runs in the reverse order of setup: the component's lifecycle first, then the scope
    // that prints its output, then the graph it was built from.
    lifecycle.destroy()
    printScope.cancel()
    stopKoin()
}

/** A message is shown as its resource key. */
private fun ApplicationDistributionAction.describe(): String =
    when (this) {
        is ApplicationDistributionAction.ShowErrorMessage -> "ShowErrorMessage(message=${message.key})"
        is ApplicationDistributionAction.VcPosLaunched -> toString()
    }

/** The trimmed value, null when the key is missing or blank. */
private fun Properties.value(key: String): String? = getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Unlike value, a missing or blank key throws IllegalArgumentException naming the key, e.g.
 * `release.version is missing`.
 */
private fun Properties.required(key: String): String = requireNotNull(value(key)) { "$key is missing" }

/** The release package, or null when the file names no download URL. */
private fun Properties.softwareReleasePackage(): SoftwareReleasePackageLocalModel? {
    // Without `release.downloadUrl` no other release key is read, so those keys may be absent;
    // with it, version, versionCode, digest and syncRevision must all be present, while the size
    // may be left out.
    val downloadUrl = value("release.downloadUrl") ?: return null
    return SoftwareReleasePackageLocalModel(
        expectedArtifactSizeBytes = value("release.expectedArtifactSizeBytes")?.toLong(),
        version = required("release.version"),
        versionCode = required("release.versionCode").toInt(),
        downloadUrl = downloadUrl,
        digest = required("release.digest"),
        syncRevision = required("release.syncRevision").toInt(),
    )
}
