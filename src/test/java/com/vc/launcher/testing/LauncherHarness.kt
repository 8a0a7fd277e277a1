/*
 * Test helpers that build the application distribution feature under Koin and serve a release zip
 * over local HTTP. releasePackage describes a package whose digest is the SHA-256 of a payload,
 * which a test also hands to ReleaseServer. LauncherHarness passes that package to launcherModule
 * with a sync state one revision behind it. A test then reads the component's states and actions
 * through awaitState and nextAction, each bounded by 30 seconds, while the server's switches shape
 * its replies and requestedRanges records what was asked. Closing both ends the lifecycle, Koin,
 * the server and its threads.
 */
package com.vc.launcher.testing

import com.arkivanov.decompose.DefaultComponentContext
import com.arkivanov.essenty.lifecycle.LifecycleRegistry
import com.arkivanov.essenty.lifecycle.destroy
import com.arkivanov.essenty.lifecycle.resume
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.vc.launcher.di.launcherModule
import com.vc.launcher.entity.SoftwareReleasePackageLocalModel
import com.vc.launcher.feature.application_distribution.api.component.ApplicationDistributionComponent
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionAction
import com.vc.launcher.feature.application_distribution.api.container.ApplicationDistributionState
import com.vc.launcher.feature.application_distribution.impl.di.applicationDistributionFeatureModule
import com.vc.launcher.logic.model.SoftwareReleaseSyncState
import com.vc.launcher.model.UserSettings
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Path
import java.nio.file.Paths
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.outputStream
import kotlin.io.path.readBytes
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.dsl.koinApplication

/**
 * RELEASE_VERSION and TARGET_SYNC_REVISION go into the package from releasePackage, and
 * INSTALLED_SYNC_REVISION seeds the harness's sync state, so the package is one revision ahead;
 * TARGET_ZIP_NAME spells out these three values and must change with them.
 */
const val RELEASE_VERSION = "1.2.0"
const val INSTALLED_SYNC_REVISION = 6
const val TARGET_SYNC_REVISION = 7

/** Name the download gives the release zip for the revisions above. */
const val TARGET_ZIP_NAME = "VcPos-1.2.0-sync-6-to-7.zip"

/**
 * A relative path, so it resolves against the working directory; startVcPosStandIn runs such a
 * file through sh, as a shell script.
 */
val VC_POS_STAND_IN: Path = Paths.get("stubs/vcpos/VC POS.exe")

/**
 * Lower-case hex, two digits per byte, so 64 characters; a negative byte such as -1 prints as ff,
 * not as a sign.
 */
fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/**
 * The digest covers exactly the given payload, so serving other bytes gives a digest mismatch; a
 * null expectedSize leaves the package without a size.
 */
fun releasePackage(downloadUrl: String, payload: ByteArray, expectedSize: Long? = null) =
    SoftwareReleasePackageLocalModel(
        expectedArtifactSizeBytes = expectedSize,
        version = RELEASE_VERSION,
        versionCode = 120,
        downloadUrl = downloadUrl,
        digest = sha256Hex(payload),
        syncRevision = TARGET_SYNC_REVISION,
    )

/** Writes a zip of the given entries; null content writes the POS stand-in. */
fun writeZip(zip: Path, entries: Map<String, ByteArray?>) {
    // Replaces any existing file; closing the stream through use writes the zip's central
    // directory, without which the archive cannot be read.
    ZipOutputStream(zip.outputStream()).use { out ->
        for ((name, content) in entries) {
            out.putNextEntry(ZipEntry(name))
            // Each null entry reads the file again, so several null entries each get a full copy.
            out.write(content ?: VC_POS_STAND_IN.readBytes())
            out.closeEntry()
        }
    }
}

/** Starts the POS stand-in as the test's own child process. */
fun startVcPosStandIn(executable: Path): Process = ProcessBuilder("sh", executable.toString()).start()

/** Ends, by their ids, the processes whose arguments lie under [directory]. */
fun stopProcessesUnder(directory: Path) {
    // Processes whose arguments the system does not expose have none here and are never matched; a
    // match is killed at once, without a graceful stop.
    val prefix = directory.toAbsolutePath().toString()
    ProcessHandle.allProcesses()
        .filter { process -> process.info().arguments().orElse(emptyArray()).any { it.startsWith(prefix) } }
        .forEach { it.destroyForcibly() }
}

/**
 * The feature joined as the start joins it: the feature module and the launcher module in Koin,
 * the component made by its factory on a resumed lifecycle.
 */
class LauncherHarness(
    installerPackagesDirectoryPath: String?,
    softwareReleasePackage: SoftwareReleasePackageLocalModel?,
) : AutoCloseable {
    /**
     * An isolated Koin application rather than the global one, so each harness has its own
     * instances; the sync state has no target revision yet.
     */
    private val koinApplication =
        koinApplication {
            modules(
                applicationDistributionFeatureModule,
                launcherModule(
                    UserSettings(installerPackagesDirectoryPath, applicationInstallDirectory = null),
                    softwareReleasePackage,
                    SoftwareReleaseSyncState(installedRevision = INSTALLED_SYNC_REVISION, syncRevision = null),
                ),
            )
        }
    val koin: Koin = koinApplication.koin
    private val lifecycle = LifecycleRegistry()
    /**
     * Made while the lifecycle is still only initialized; init then moves it to resumed, after all
     * the properties above exist.
     */
    val component: ApplicationDistributionComponent =
        koin.get<ApplicationDistributionComponent.Factory>().create(DefaultComponentContext(lifecycle))

    init {
        lifecycle.resume()
    }

    /**
     * Throws TimeoutCancellationException when no matching state arrives within 30 seconds.
     */
    suspend fun awaitState(predicate: (ApplicationDistributionState) -> Boolean): ApplicationDistributionState =
        withTimeout(30.seconds) { component.states.first(predicate) }

    /**
     * Each call collects afresh and takes the next action only.
     */
    suspend fun nextAction(): ApplicationDistributionAction = withTimeout(30.seconds) { component.actions.first() }

    override fun close() {
        // Destroying the lifecycle first lets the component tear down before Koin's instances are
        // closed.
        lifecycle.destroy()
        koinApplication.close()
    }
}

/**
 * Static release server on 127.0.0.1 for one zip, with `Range: bytes=N-` support: 206 from N on,
 * 416 when N is past the end. It records the Range header of every request.
 */
class ReleaseServer(private val payload: ByteArray) : AutoCloseable {
    /**
     * Holds null for requests without a Range header; a copy-on-write list because handler threads
     * add while the test thread reads.
     */
    val requestedRanges: MutableList<String?> = CopyOnWriteArrayList()

    /** Answers every request with this status and no body. */
    @Volatile var fixedStatus: Int? = null

    /** Sends the whole file with 200 even when a range is asked for. */
    @Volatile var ignoreRange = false

    /** Waits this long before answering. */
    @Volatile var stallMillis = 0L

    /**
     * One thread per concurrent request, so a stalled reply does not hold back the others.
     */
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val server =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            executor = this@ReleaseServer.executor
            // The context matches every path, so the file name in url is never checked; use closes
            // the exchange even when answer throws.
            createContext("/") { exchange -> exchange.use(::answer) }
            start()
        }

    val url: String get() = "http://127.0.0.1:${server.address.port}/VcPos-1.2.0.zip"

    private fun answer(exchange: HttpExchange) {
        val range = exchange.requestHeaders.getFirst("Range")
        // Recorded before the stall and fixedStatus, so every request shows up, failed ones
        // included.
        requestedRanges += range
        if (stallMillis > 0) Thread.sleep(stallMillis)
        fixedStatus?.let { status ->
            exchange.sendResponseHeaders(status, -1)
            return
        }
        val start = range?.takeUnless { ignoreRange }?.removePrefix("bytes=")?.removeSuffix("-")?.toInt()
        when {
            start == null -> send(exchange, 200, payload)
            start >= payload.size -> {
                exchange.responseHeaders.add("Content-Range", "bytes */${payload.size}")
                exchange.sendResponseHeaders(416, -1)
            }
            else -> {
                exchange.responseHeaders.add("Content-Range", "bytes $start-${payload.size - 1}/${payload.size}")
                send(exchange, 206, payload.copyOfRange(start, payload.size))
            }
        }
    }

    private fun send(exchange: HttpExchange, status: Int, body: ByteArray) {
        // A zero-byte body passes length 0, which the JDK server sends as chunked encoding; the
        // body stream is closed by the use in createContext.
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.write(body)
    }

    override fun close() {
        server.stop(0)
        // shutdownNow interrupts handlers still in a stall sleep.
        executor.shutdownNow()
    }
}
