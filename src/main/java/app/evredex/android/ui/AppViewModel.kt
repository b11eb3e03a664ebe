package app.evredex.android.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import app.evredex.android.vpn.AppVpnService
import app.evredex.android.vpn.StatsClient
import app.evredex.android.vpn.VpnTunnel
import app.evredex.mobilecore.EventListener
import app.evredex.mobilecore.Mobilecore
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Owns the core client; its events are reduced into [ui]. Core calls run on Dispatchers.IO. */
class AppViewModel(app: Application) : AndroidViewModel(app) {
    companion object {
        const val BASE_URL = "https://api.evredex.app"
    }

    private val prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui
    private val statsClient = StatsClient()
    val stats = statsClient.stats
    private val _nowMs = MutableStateFlow(System.currentTimeMillis())
    val nowMs: StateFlow<Long> = _nowMs
    private val _lang = MutableStateFlow(prefs.getString("lang", null) ?: Locale.getDefault().language)
    val lang: StateFlow<String> = _lang
    private val _dark = MutableStateFlow(prefs.getBoolean("dark", true))
    val dark: StateFlow<Boolean> = _dark
    private val _whitelist = MutableStateFlow(prefs.getBoolean("whitelist", false))
    val whitelist: StateFlow<Boolean> = _whitelist
    private val _games = MutableStateFlow(prefs.getBoolean("games", false))
    val games: StateFlow<Boolean> = _games
    private val _screen = MutableStateFlow("main")
    val screen: StateFlow<String> = _screen

    private val updateFile = File(app.cacheDir, "update.apk")
    private val client = Mobilecore.newClient(
        BASE_URL, app.filesDir.path, "libbox",
        app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: "",
        VpnTunnel(app), EventListener { onEvent(it) },
    )

    init {
        io {
            onEvent(client.state())
            if (ui.value.authenticated == true) checkUpdate(false, "", "")
        }
        // Off the main looper, so the ticking wait never keeps the UI thread busy.
        viewModelScope.launch(Dispatchers.Default) {
            while (true) {
                delay(1000)
                _nowMs.value = System.currentTimeMillis()
            }
        }
        viewModelScope.launch {
            ui.map { it.vpnState == "connected" }.distinctUntilChanged().collect {
                if (it) statsClient.start() else statsClient.stop()
            }
        }
    }

    private fun onEvent(event: String) = _ui.update { reduceEvent(it, JSONObject(event)) }

    private fun snack(text: String) = _ui.update { it.copy(snackbar = text) }

    /** Runs a core call off the main thread; what it throws goes to the snackbar. */
    private fun io(block: suspend () -> Unit) = viewModelScope.launch(Dispatchers.IO) {
        try { block() } catch (e: Exception) { snack(e.message ?: "") }
    }

    private fun str() = Strings.forLang(lang.value)

    fun setLang(v: String) { _lang.value = v; prefs.edit().putString("lang", v).apply() }
    fun setDark(v: Boolean) { _dark.value = v; prefs.edit().putBoolean("dark", v).apply() }
    fun setWhitelist(v: Boolean) { _whitelist.value = v; prefs.edit().putBoolean("whitelist", v).apply() }
    fun setGames(v: Boolean) { _games.value = v; prefs.edit().putBoolean("games", v).apply() }
    fun setScreen(v: String) { _screen.value = v }
    fun consumeSnackbar() = snack("")

    fun loginStart(open: (String) -> Unit) = io {
        val url = client.loginStart()
        withContext(Dispatchers.Main) { open(url) }
    }

    fun loginCancel() = io { client.loginCancel() }

    fun claimToken(token: String) = io {
        client.claimPairingToken(token)
        snack(str().loginDone)
    }

    fun startVpn() = io { client.connect(isAlwaysOnActive(), games.value) }

    fun disconnect() = io { client.disconnect() }

    fun logout() = io { client.logout() }

    fun isAlwaysOnActive() = AppVpnService.running?.alwaysOnActive ?: false

    fun checkUpdate(manual: Boolean, statusUpToDate: String, statusUnreachable: String) = io {
        val msg = try {
            val offer = client.checkUpdate("stable")
            if (offer.isEmpty()) statusUpToDate else {
                val o = JSONObject(offer)
                _ui.update { it.copy(update = UpdateInfo(o.getString("version"), o.getString("url"), o.getString("sha256"))) }
                ""
            }
        } catch (e: Exception) {
            statusUnreachable
        }
        if (manual && msg.isNotEmpty()) snack(msg)
    }

    fun downloadUpdate(onInstall: (File) -> Unit) {
        val update = ui.value.update ?: return
        if (ui.value.updatePhase == "ready") return onInstall(updateFile)
        _ui.update { it.copy(updatePhase = "downloading", updatePct = 0) }
        io {
            try {
                client.downloadUpdate(update.url, updateFile.path, update.sha256)
            } catch (e: Exception) {
                _ui.update { it.copy(updatePhase = "idle", snackbar = str().updateFailed) }
                return@io
            }
            _ui.update { it.copy(updatePhase = "ready") }
            withContext(Dispatchers.Main) { onInstall(updateFile) }
        }
    }

    fun dismissUpdate() = _ui.update { it.copy(update = null) }
}
