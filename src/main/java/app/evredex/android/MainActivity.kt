/*
 * Hosts the Compose UI and turns its callbacks into platform work: VPN consent, camera permission
 * and QR scanning, browser login, and APK installation. Pairing tokens come either from a scanned
 * QR code or from a VIEW intent, and both paths go through extractPairingToken and then
 * claimToken. Results from system screens return through onActivityResult and
 * onRequestPermissionsResult, matched by request code. onResume picks up an install that was put
 * off until the unknown-sources permission was granted. User-facing text follows the view model's
 * current language.
 */
package app.evredex.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import app.evredex.android.ui.AppViewModel
import app.evredex.android.ui.Str
import app.evredex.android.ui.Strings
import app.evredex.android.ui.screens.AppRoot
import com.google.zxing.integration.android.IntentIntegrator
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Request codes that tell VPN consent and camera permission results apart; the QR scanner uses
     * IntentIntegrator's own code.
     */
    companion object {
        private const val REQUEST_VPN_PERMISSION = 1001
        private const val REQUEST_CAMERA = 1002
    }

    private val vm: AppViewModel by viewModels()

    /**
     * Re-read on every access, so toasts follow a language change made while the activity is
     * alive.
     */
    private val str: Str
        get() = Strings.forLang(vm.lang.value)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppRoot(
                vm = vm,
                onLoginBrowser = { onLoginClicked() },
                onScanQr = { onScanClicked() },
                onConnectToggle = { onConnectToggle() },
                onOpenVpnSettings = { startActivity(Intent(Settings.ACTION_VPN_SETTINGS)) },
                onInstallApk = { installApk(it) },
                version = packageManager.getPackageInfo(packageName, 0).versionName ?: "",
            )
        }

        // cold launch: отработать intent, который запустил активити
        handlePairIntent(intent)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val scan = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        // A scan result is handled first; null contents (a cancelled scan) return silently, and
        // any text that is not a pairing link shows a toast.
        if (scan != null && requestCode == IntentIntegrator.REQUEST_CODE) {
            val contents = scan.contents ?: return
            val token = extractPairingToken(contents)
            if (token != null) {
                claimToken(token)
            } else {
                Toast.makeText(this, str.qrNotAura, Toast.LENGTH_LONG).show()
            }
            return
        }
        if (requestCode == REQUEST_VPN_PERMISSION) {
            // Only reached after the system VPN consent dialog started by onConnectToggle.
            if (resultCode == RESULT_OK) vm.startVpn()
            else Toast.makeText(this, str.vpnPermissionDenied, Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA) {
            // An empty grantResults (an interrupted request) counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startQrScan()
            else Toast.makeText(this, str.cameraDenied, Toast.LENGTH_LONG).show()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent in step with the newest link.
        setIntent(intent)
        handlePairIntent(intent)
    }

    fun onConnectToggle() {
        // Any other state, such as one in transition, is ignored, so taps then do nothing.
        // VpnService.prepare returns null when consent is already held; otherwise its dialog
        // result arrives in onActivityResult.
        when (vm.ui.value.vpnState) {
            "connected" -> vm.disconnect()
            "disconnected", "failed" -> {
                val prep = VpnService.prepare(this)
                if (prep != null) startActivityForResult(prep, REQUEST_VPN_PERMISSION)
                else vm.startVpn()
            }
        }
    }

    // APK, ожидающий установки, пока пользователь выдаёт разрешение на установку из неизвестных источников
    private var pendingInstall: File? = null

    fun installApk(file: File) {
        // Without install permission, the file is remembered and the per-app settings screen
        // opened; onResume retries when the user comes back.
        if (!packageManager.canRequestPackageInstalls()) {
            pendingInstall = file
            startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName")),
            )
            return
        }
        // Cleared before launching so that onResume does not start the installer a second time.
        pendingInstall = null
        // The authority must match a FileProvider declared for this package; the read grant lets
        // the installer open the content URI.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
    }

    override fun onResume() {
        super.onResume()
        // после разрешения вернёмся сюда и продолжим установку (не заставляем тапать ещё раз).
        pendingInstall?.let { if (packageManager.canRequestPackageInstalls()) installApk(it) }
    }

    fun onLoginClicked() {
        // The view model supplies the login URL, which opens in a Custom Tab.
        vm.loginStart { url ->
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
        }
    }

    fun onScanClicked() {
        // When permission is missing, the flow continues in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA)
            return
        }
        startQrScan()
    }

    private fun startQrScan() {
        // The scan result arrives in onActivityResult under IntentIntegrator.REQUEST_CODE.
        IntentIntegrator(this)
            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            .setPrompt(str.qrPrompt)
            .setBeepEnabled(false)
            .setOrientationLocked(true)
            .initiateScan()
    }

    // принимаем только ссылки вида evredex://pair?token=...
    private fun extractPairingToken(raw: String?): String? {
        val uri = try {
            // A null input returns null through the elvis operator before any parsing.
            Uri.parse(raw ?: return null)
        } catch (_: Exception) {
            return null
        }
        val token = when {
            uri.scheme == "evredex" && uri.host == "pair" -> uri.getQueryParameter("token")
            else -> null
        }
        return token?.takeIf { it.isNotEmpty() }
    }

    private fun handlePairIntent(intent: Intent?) {
        if (intent?.action != Intent.ACTION_VIEW) return
        val token = extractPairingToken(intent.dataString) ?: return
        // URI consumed: сбросим, чтобы рекриэйт не повторил claim.
        intent.data = null
        claimToken(token)
    }

    private fun claimToken(token: String) {
        lifecycleScope.launch {
            // Suspends until authentication is known (non-null), so a link opened on a cold start
            // is not claimed before that check ends; the coroutine is cancelled if the activity is
            // destroyed first.
            val state = vm.ui.first { it.authenticated != null }
            if (state.authenticated == true) {
                Toast.makeText(this@MainActivity, str.alreadyLoggedIn, Toast.LENGTH_LONG).show()
            } else {
                vm.claimToken(token)
            }
        }
    }

}
