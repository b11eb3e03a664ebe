package app.evredex.android.ui

/**
 * Immutable screen state rebuilt by reduceEvent; defaults mean disconnected with login status
 * unknown.
 */
data class UiState(
    val authenticated: Boolean? = null,   // null = unknown
    val vpnState: String = "disconnected",
    val attempt: Int = 0,
    val error: String = "",
    val serverIp: String = "",
    val connectedSinceMs: Long = 0,
    val waitingBrowser: Boolean = false,
    val snackbar: String = "",
    val update: UpdateInfo? = null,
    // Phase of the self-update flow, e.g. "idle", "downloading" or "ready".
    val updatePhase: String = "idle",
    val updatePct: Int = 0,
)
