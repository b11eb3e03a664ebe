// Stand-in for libbox, the native VPN core library, which can't be had here: only the members that
// StatsClient, StringListIterator and AppVpnService call. It does no proxying: its service relays what
// apps write into the TUN to the outbound server named in the config over TCP, reads the answers and
// counts the bytes each way; its command client reports those counts.
package app.evredex.libbox

import java.io.Closeable
import java.io.FileDescriptor
import java.io.FileInputStream
import java.net.Socket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

interface StringIterator {
    fun len(): Int
    fun hasNext(): Boolean
    fun next(): String
}

interface LogIterator
interface OutboundGroupIterator
interface ConnectionEvents

class StatusMessage(val uplink: Long, val downlink: Long, val uplinkTotal: Long, val downlinkTotal: Long)

interface CommandClientHandler {
    fun connected()
    fun disconnected(message: String?)
    fun clearLogs()
    fun setDefaultLogLevel(level: Int)
    fun writeLogs(logs: LogIterator?)
    fun writeGroups(groups: OutboundGroupIterator?)
    fun initializeClashMode(modeList: StringIterator?, currentMode: String?)
    fun updateClashMode(newMode: String?)
    fun writeConnectionEvents(events: ConnectionEvents?)
    fun writeStatus(status: StatusMessage)
}

class CommandClientOptions {
    internal val commands = mutableSetOf<Int>()
    internal var statusIntervalNs = 1_000_000_000L
    fun addCommand(command: Int) { commands += command }
    fun setStatusInterval(ns: Long) { statusIntervalNs = ns }
}

/** connect() blocks, writing the running service's status (command 1) every interval until disconnect(). */
class CommandClient internal constructor(private val handler: CommandClientHandler, private val options: CommandClientOptions) {
    @Volatile private var open = false

    fun connect() {
        val service = BoxService.running ?: throw IllegalStateException("no running service")
        open = true
        handler.connected()
        val ms = options.statusIntervalNs / 1_000_000
        var up = service.uplink.get()
        var down = service.downlink.get()
        while (open && BoxService.running === service) {
            Thread.sleep(ms)
            val u = service.uplink.get()
            val d = service.downlink.get()
            // Only command 1 is acted on here; libbox's client also delivers logs, groups, Clash
            // mode and connections through the other handler methods.
            if (1 in options.commands) handler.writeStatus(StatusMessage((u - up) * 1000 / ms, (d - down) * 1000 / ms, u, d))
            up = u
            down = d
        }
        handler.disconnected(null)
    }

    fun disconnect() { open = false }
}

/** Runs on config {"outbounds":[{"server":host,"server_port":port}]}; throws when that server can't be reached. */
class BoxService internal constructor(config: String, tun: FileDescriptor) : Closeable {
    internal val uplink = AtomicLong()
    internal val downlink = AtomicLong()
    private val outbound = JSONObject(config).getJSONArray("outbounds").getJSONObject(0)
    private val socket = Socket(outbound.getString("server"), outbound.getInt("server_port"))

    init {
        thread(isDaemon = true, name = "libbox-up") {
            val input = FileInputStream(tun)
            val buf = ByteArray(4096)
            try {
                while (!socket.isClosed) {
                    // The TUN stand-in is file-backed: the end of what was written so far means "nothing yet".
                    val n = input.read(buf)
                    if (n < 0) { Thread.sleep(20); continue }
                    socket.getOutputStream().write(buf, 0, n)
                    uplink.addAndGet(n.toLong())
                }
            } catch (_: Exception) {}
        }
        thread(isDaemon = true, name = "libbox-down") {
            val buf = ByteArray(4096)
            try {
                while (true) downlink.addAndGet(socket.getInputStream().read(buf).takeIf { it >= 0 }?.toLong() ?: break)
            } catch (_: Exception) {}
        }
        running = this
    }

    override fun close() {
        socket.close()
        if (running === this) running = null
    }

    internal companion object {
        @Volatile var running: BoxService? = null
    }
}

object Libbox {
    fun newCommandClient(handler: CommandClientHandler, options: CommandClientOptions) = CommandClient(handler, options)

    fun newService(config: String, tun: FileDescriptor) = BoxService(config, tun)
}
