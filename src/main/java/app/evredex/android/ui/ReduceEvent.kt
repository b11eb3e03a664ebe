package app.evredex.android.ui

import org.json.JSONObject

/**
 * Pure reducer for one backend event JSON object -> new [UiState]. nowMs is injected
 * for the connection timer. Handles login complete, status transitions + timer, login
 * failure, browser opened, logout, and self-update progress events.
 */
fun reduceEvent(
    current: UiState,
    event: JSONObject,
    nowMs: Long = System.currentTimeMillis(),
): UiState = when (event.optString("type")) {
    "login_complete" -> current.copy(authenticated = true, waitingBrowser = false, snackbar = "")

    "login_failed" -> current.copy(
        waitingBrowser = false,
        snackbar = event.optString("error"),
    )

    "browser_opened" -> current.copy(waitingBrowser = true)

    "logged_out" -> UiState(authenticated = false)

    "status" -> {
        // An event lacking a status keeps the current state rather than blanking it.
        val status = event.optString("status").ifEmpty { current.vpnState }
        // A missing error reads as empty, so every status event clears a stale error.
        val error = event.optString("error")
        // Attempt only matters while reconnecting; any other status resets it to zero.
        val attempt = if (status == "reconnecting") event.optInt("attempt") else 0
        var next = current.copy(vpnState = status, attempt = attempt, error = error)
        // Only touch authenticated when the key is present; optBoolean would turn an absent key
        // into false.
        if (event.has("authenticated")) {
            next = next.copy(authenticated = event.optBoolean("authenticated"))
        }
        when (status) {
            "connected" -> {
                // Endpoint is host:port, e.g. "host:443" gives serverIp "host"; an empty endpoint
                // keeps the previous IP.
                val endpoint = event.optString("endpoint")
                next = next.copy(
                    serverIp = endpoint.substringBefore(':').ifEmpty { current.serverIp },
                    // keep the start time while already connected.
                    connectedSinceMs = if (current.vpnState == "connected") current.connectedSinceMs else nowMs,
                )
            }
            "disconnected", "failed" -> next = next.copy(serverIp = "", connectedSinceMs = 0)
        }
        next
    }

    "update_progress" -> {
        // Once downloaded it's "ready" — a late progress tick must not flip it back to
        // "downloading".
        if (current.updatePhase == "ready") current
        else current.copy(updatePhase = "downloading", updatePct = event.optInt("update_progress"))
    }

    else -> current
}
