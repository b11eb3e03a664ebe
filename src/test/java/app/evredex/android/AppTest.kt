package app.evredex.android

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.platform.app.InstrumentationRegistry
import app.evredex.android.ui.Strings
import app.evredex.android.vpn.AppVpnService
import app.evredex.stubs.Backend
import app.evredex.stubs.ShadowVpnBuilder
import java.io.FileOutputStream
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Each job driven from MainActivity, through the stand-ins of stubs/. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h900dp")
class AppTest {
    private val en = Strings.forLang("en")
    private val ru = Strings.forLang("ru")
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    init {
        Backend.start()
        Backend.placeUpdate("0", ByteArray(0))
        Backend.setEcho(true)
        AppVpnService.running = null
        ShadowVpnBuilder.Device.alwaysOn = false
        ShadowVpnBuilder.Device.lockdown = false
        // The default view model factory is kept in a static with the first test's Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) { scenario = ActivityScenario.launch(intent) }
    private fun restart() { scenario.close(); launch() }
    private fun pairLink(token: String) = Intent(Intent.ACTION_VIEW, Uri.parse("evredex://pair?token=$token"), app, MainActivity::class.java)
    private fun onActivity(block: (MainActivity) -> Unit) = scenario.onActivity(block)

    private fun see(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun tap(text: String) { see(text); rule.onNodeWithText(text).performClick() }
    private fun waitFor(check: () -> Boolean) = rule.waitUntil(10_000, check)
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** The next activity that MainActivity started, once it has. */
    private fun nextStarted(): Intent {
        var started: Intent? = null
        waitFor { onActivity { started = shadowOf(it).nextStartedActivity }; started != null }
        return started!!
    }

    /** Signed in by a pairing link, once its snackbar no longer covers the button. */
    private fun signedIn() {
        launch(pairLink(Backend.issuePairingToken()))
        see(en.loginDone)
        waitFor { rule.onAllNodesWithText(en.loginDone).fetchSemanticsNodes().isEmpty() }
    }

    /** Taps Connect, answers the VPN consent dialog, and creates the started service as the system would. */
    private fun connect() {
        tap(en.connect)
        consent(Activity.RESULT_OK)
        waitFor { shadowOf(app).peekNextStartedService() != null }
        Robolectric.buildService(AppVpnService::class.java, shadowOf(app).nextStartedService).create()
    }

    private fun consent(result: Int) = onActivity {
        val sent = shadowOf(it).nextStartedActivityForResult
        shadowOf(it).receiveResult(sent.intent, result, null)
    }

    @Test fun launchShowsLoginThenMainOnceSignedIn() {
        launch()
        see(en.signInBrowser)
        signedIn()
        restart()
        see(en.connect)
    }

    @Test @Config(qualifiers = "+ru")
    fun languageFollowsDeviceAndChipsAndIsKept() {
        launch()
        see(ru.signInBrowser)
        tap("EN")
        see(en.signInBrowser)
        restart()
        see(en.loginTitle)
    }

    @Test fun browserSignInWithCancel() {
        launch()
        fun signIn(): String {
            tap(en.signInBrowser)
            return nextStarted().dataString!!
        }
        signIn()
        see(en.waitingBrowser)
        rule.onNodeWithText(en.scanQr).assertDoesNotExist()
        tap(en.cancel)
        URL(signIn()).readText()
        see(en.connect)
    }

    @Test fun qrPairing() {
        launch()
        tap(en.scanQr)
        onActivity { it.onRequestPermissionsResult(1002, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED)) }
        assertEquals(en.cameraDenied, toast())
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        fun scan(text: String?, result: Int = Activity.RESULT_OK) {
            tap(en.scanQr)
            onActivity {
                val sent = shadowOf(it).nextStartedActivityForResult
                assertEquals(49374, sent.requestCode)
                shadowOf(it).receiveResult(sent.intent, result, Intent().putExtra("SCAN_RESULT", text))
            }
        }
        scan("https://example.com/pair?token=x")
        assertEquals(en.qrNotAura, toast())
        ShadowToast.reset()
        scan(null, Activity.RESULT_CANCELED)
        assertNull(toast())
        scan("evredex://pair?token=used")
        see("Pairing code is invalid or already used")
        scan("evredex://pair?token=" + Backend.issuePairingToken())
        see(en.connect)
    }

    @Test fun pairingLinkColdAndWhileSignedIn() {
        signedIn()
        onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, pairLink(Backend.issuePairingToken())) }
        waitFor { toast() == en.alreadyLoggedIn }
    }

    @Test fun pairingLinkOnlyEvredexPairWithToken() {
        val token = Backend.issuePairingToken()
        for (link in listOf("https://pair?token=$token", "evredex://other?token=$token", "evredex://pair?token=")) {
            launch(Intent(Intent.ACTION_VIEW, Uri.parse(link), app, MainActivity::class.java))
            see(en.signInBrowser)
            scenario.close()
        }
        launch(pairLink(token))
        see(en.connect)
    }

    @Test fun connectShowsTrafficAndDisconnects() {
        ShadowVpnBuilder.Device.alwaysOn = true
        ShadowVpnBuilder.Device.lockdown = true
        signedIn()
        tap(en.connect)
        consent(Activity.RESULT_CANCELED)
        assertEquals(en.vpnPermissionDenied, toast())
        connect()
        see(en.statusProtected)
        see(en.killSwitchBadge)
        tap("•••")
        see("127.0.0.1")
        FileOutputStream(ShadowVpnBuilder.appSide.fileDescriptor).write(ByteArray(3000))
        see("↓ 2.9 KB ↑ 2.9 KB")
        tap(en.disconnect)
        see(en.connect)
        assertNotNull(shadowOf(app).nextStoppedService)
    }

    @Test fun tapWhileConnectingIsIgnored() {
        signedIn()
        tap(en.connect)
        consent(Activity.RESULT_OK)
        tap(en.pleaseWait)
        onActivity { assertNull(shadowOf(it).nextStartedActivityForResult) }
        waitFor { shadowOf(app).peekNextStartedService() != null }
        shadowOf(app).nextStartedService
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun failureShowsErrorAndTryAgainConnects() {
        signedIn()
        Backend.setEcho(false)
        connect()
        see(en.connectionFailed)
        see("Connection refused")
        Backend.setEcho(true)
        tap(en.tryAgain)
        consent(Activity.RESULT_OK)
        see(en.statusProtected)
    }

    @Test fun settings() {
        signedIn()
        tap("⚙")
        tap(en.darkTheme)
        tap(en.whitelist)
        tap(en.games)
        tap("RU")
        see(ru.settings)
        tap(ru.openVpnSettings)
        assertEquals(Settings.ACTION_VPN_SETTINGS, nextStarted().action)
        tap(ru.checkUpdates)
        see(ru.updateUpToDate)
        restart()
        tap("⚙")
        rule.onNodeWithText(ru.darkTheme).assertIsOff()
        rule.onNodeWithText(ru.whitelist).assertIsOn()
        rule.onNodeWithText(ru.games).assertIsOn()
        tap("←")
        see(ru.connect)
    }

    @Test fun updateOfferedDownloadedVerifiedAndInstalled() {
        val apk = "new app".toByteArray()
        Backend.placeUpdate("2.0.0", apk)
        signedIn()
        restart()
        see("${en.updateAvailable} 2.0.0")
        Backend.placeUpdate("2.0.0", "tampered".toByteArray())
        tap(en.updateAction)
        see(en.updateFailed)
        Backend.placeUpdate("2.0.0", apk)
        tap(en.updateAction)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextStarted().action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        assertEquals("content://app.evredex.fileprovider/updates/update.apk", nextStarted().dataString)
        tap("✕")
        rule.onNodeWithText(en.updateAction).assertDoesNotExist()
    }

    @Test fun logoutIsKept() {
        signedIn()
        tap("⚙")
        tap(en.logOut)
        see(en.signInBrowser)
        restart()
        see(en.signInBrowser)
    }
}
