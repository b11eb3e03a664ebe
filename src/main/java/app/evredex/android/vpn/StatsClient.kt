/*
 * Publishes traffic counters from a libbox command client as a StateFlow. start builds the client
 * with the handler below and connects it on a background thread. Each status message then replaces
 * the flow's value, and the handler's other callbacks do nothing. stop disconnects, drops the
 * client and resets the stats. Both methods are synchronized, so a later start can create a new
 * client.
 */
package app.evredex.android.vpn

import android.util.Log

import app.evredex.libbox.CommandClient
import app.evredex.libbox.CommandClientHandler
import app.evredex.libbox.CommandClientOptions
import app.evredex.libbox.ConnectionEvents
import app.evredex.libbox.Libbox
import app.evredex.libbox.LogIterator
import app.evredex.libbox.OutboundGroupIterator
import app.evredex.libbox.StatusMessage
import app.evredex.libbox.StringIterator

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class StatsClient {
    private val tag = "StatsClient"
    private val _stats = MutableStateFlow(Stats())
    val stats: StateFlow<Stats> = _stats

    /**
     * Null means not started. Reads and writes happen only inside the synchronized methods.
     */
    private var client: CommandClient? = null

    private val handler = object : CommandClientHandler {
        override fun connected() { Log.d(tag, "command client connected") }
        override fun disconnected(message: String?) { Log.d(tag, "command client disconnected: $message") }
        override fun clearLogs() {}
        override fun setDefaultLogLevel(level: Int) {}
        override fun writeLogs(logs: LogIterator?) {}
        override fun writeGroups(groups: OutboundGroupIterator?) {}
        override fun initializeClashMode(modeList: StringIterator?, currentMode: String?) {}
        override fun updateClashMode(newMode: String?) {}
        override fun writeConnectionEvents(events: ConnectionEvents?) {}

        override fun writeStatus(status: StatusMessage) {
            // The whole value is replaced rather than mutated, so collectors of stats see one
            // consistent snapshot.
            _stats.value = Stats(
                uplink = status.uplink,
                downlink = status.downlink,
                uplinkTotal = status.uplinkTotal,
                downlinkTotal = status.downlinkTotal,
            )
        }
    }

    @Synchronized
    fun start() {
        // Makes repeated start calls no-ops while a client exists.
        if (client != null) return
        val options = CommandClientOptions().apply {
            // 1 selects the status command
            addCommand(1)
            setStatusInterval(1_000_000_000L)
        }
        val c = Libbox.newCommandClient(handler, options)
        client = c
        // connect runs off the caller's thread so start returns at once. A failure is only logged
        // and client stays set, so start will not retry until stop is called.
        thread(name = "aura-stats") {
            try { c.connect() } catch (e: Exception) { Log.w(tag, "stats connect failed: ${e.message}") }
        }
    }

    @Synchronized
    fun stop() {
        // Errors are ignored so that client is still cleared and the stats reset.
        try { client?.disconnect() } catch (e: Exception) {}
        client = null
        _stats.value = Stats()
    }
}
