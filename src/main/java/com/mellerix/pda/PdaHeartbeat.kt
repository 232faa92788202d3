package com.mellerix.pda

import kotlinx.coroutines.delay

// Sends a heartbeat right away, then once a minute.
suspend fun pdaHeartbeat(model: PdaViewModel) {
    model.heartbeat()
    // Loops until the calling coroutine is cancelled, with delay as the cancellation point.
    while (true) {
        delay(60_000)
        model.heartbeat()
    }
}
