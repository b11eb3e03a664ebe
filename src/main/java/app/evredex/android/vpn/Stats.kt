package app.evredex.android.vpn

/** Traffic counters from the core: speeds in bytes per second, totals in bytes. */
data class Stats(
    val uplink: Long = 0,
    val downlink: Long = 0,
    val uplinkTotal: Long = 0,
    val downlinkTotal: Long = 0,
)
