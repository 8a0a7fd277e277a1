package com.vc.launcher.coroutines

import kotlin.coroutines.cancellation.CancellationException

/**
 * Rethrows coroutine cancellation, so a catch-all block around suspending code never reports it as
 * an ordinary failure.
 */
fun Throwable.rethrowIfCancellation() {
    // Any other throwable returns normally, for the caller to handle.
    if (this is CancellationException) throw this
}
