package app.evredex.android.vpn

import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import app.evredex.libbox.BoxService
import app.evredex.libbox.Libbox
import app.evredex.mobilecore.Tunnel

/** The app's VPN service: holds the TUN and the libbox service that runs on it. */
class AppVpnService : VpnService() {
    companion object {
        @Volatile var running: AppVpnService? = null
    }

    private var tun: ParcelFileDescriptor? = null
    private var box: BoxService? = null

    override fun onCreate() {
        super.onCreate()
        running = this
    }

    override fun onDestroy() {
        close()
        running = null
        super.onDestroy()
    }

    /** The kill switch: the system runs this VPN always-on with lockdown. */
    val alwaysOnActive: Boolean get() = isAlwaysOn && isLockdownEnabled

    @Synchronized
    fun open(config: String) {
        close()
        val t = Builder().setSession("EvreDex").addAddress("172.19.0.1", 30).addRoute("0.0.0.0", 0).establish()
            ?: throw IllegalStateException("VPN interface was not established")
        tun = t
        box = try { Libbox.newService(config, t.fileDescriptor) } catch (e: Exception) { close(); throw e }
    }

    @Synchronized
    fun close() {
        box?.close()
        box = null
        tun?.close()
        tun = null
    }
}

/** The Tunnel that the core drives: start brings the service up and opens it on the config. */
class VpnTunnel(private val context: Context) : Tunnel {
    override fun start(config: String) {
        context.startService(Intent(context, AppVpnService::class.java))
        // onCreate runs on the main thread; wait for it, bounded.
        repeat(100) {
            AppVpnService.running?.let { return it.open(config) }
            Thread.sleep(100)
        }
        throw IllegalStateException("VPN service did not start")
    }

    override fun stop() {
        AppVpnService.running?.close()
        context.stopService(Intent(context, AppVpnService::class.java))
    }
}
