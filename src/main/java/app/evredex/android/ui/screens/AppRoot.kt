/*
 * Builds the app's root UI by collecting the view model's state flows, mapping them to one route
 * string, and drawing the matching screen inside a Material3 Scaffold. The route is computed on
 * each recomposition from authentication, VPN state and the view model's screen value. The
 * Scaffold adds a top bar, hidden only on the splash route, and a snackbar host fed by the view
 * model's pending message. Screen changes crossfade. Screen callbacks either call the view model
 * directly or pass through the lambdas given by the caller.
 */
package app.evredex.android.ui.screens

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import app.evredex.android.ui.AppViewModel
import app.evredex.android.ui.Strings
import app.evredex.android.ui.theme.Aura
import app.evredex.android.ui.theme.AuraTheme

import java.io.File

/** Top-level screen router + app chrome (top bar and the Material3 Scaffold)
 *  + toasts + theme. */
@Composable
fun AppRoot(
    vm: AppViewModel,
    onLoginBrowser: () -> Unit,
    onScanQr: () -> Unit,
    onConnectToggle: () -> Unit,
    onOpenVpnSettings: () -> Unit,
    onInstallApk: (File) -> Unit,
    version: String,
) {
    // Dark mode is collected outside AuraTheme because the theme itself is built from it; every
    // other flow is read inside so Aura.colors reflects the chosen palette.
    val dark by vm.dark.collectAsStateWithLifecycle()
    AuraTheme(dark = dark) {
        val colors = Aura.colors
        val ui by vm.ui.collectAsStateWithLifecycle()
        val stats by vm.stats.collectAsStateWithLifecycle()
        val nowMs by vm.nowMs.collectAsStateWithLifecycle()
        val lang by vm.lang.collectAsStateWithLifecycle()
        val whitelist by vm.whitelist.collectAsStateWithLifecycle()
        val games by vm.games.collectAsStateWithLifecycle()
        val screen by vm.screen.collectAsStateWithLifecycle()

        // Resolved again on each recomposition, so a language change from login or settings
        // relabels every screen at once.
        val str = Strings.forLang(lang)
        // Remembered so the same host, and any snackbar it is showing, survives recomposition.
        val snackbarHostState = remember { SnackbarHostState() }

        // Show a pending toast once, then clear it in the view model.
        LaunchedEffect(ui.snackbar) {
            // An empty string means no message is pending. The effect is keyed on the text, so
            // clearing it restarts the effect, which then does nothing here.
            if (ui.snackbar.isNotEmpty()) {
                // showSnackbar suspends until the snackbar is dismissed or times out, so the
                // message is consumed only after it has been shown.
                snackbarHostState.showSnackbar(ui.snackbar)
                vm.consumeSnackbar()
            }
        }

        // Order decides precedence. An unknown auth state (null) always shows splash. Signed-out
        // users always see login. Settings wins over a failed VPN, so settings stay reachable
        // after a failure. Example: authenticated true, screen "main", vpnState "failed" gives
        // "error"; the same with screen "settings" gives "settings".
        val route = when {
            ui.authenticated == null -> "splash"
            ui.authenticated == false -> "login"
            screen == "settings" -> "settings"
            ui.vpnState == "failed" -> "error"
            else -> "main"
        }

        // The content crossfades for 180 ms when the route string changes. On logout the screen is
        // reset to "main" before vm.logout, because screen is only checked after authentication,
        // and a leftover "settings" would otherwise open settings on the next sign-in.
        Scaffold(
            topBar = {
                if (route != "splash") {
                    // The gear shows only when authenticated is exactly true. onGear flips the
                    // view model's screen value, not the route, between "main" and "settings".
                    TopBar(
                        vpnState = ui.vpnState,
                        showGear = ui.authenticated == true,
                        inSettings = route == "settings",
                        onGear = {
                            vm.setScreen(if (screen == "settings") "main" else "settings")
                        },
                    )
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) },
            containerColor = colors.bg,
        ) { pad ->
            AnimatedContent(
                targetState = route,
                modifier = Modifier.padding(pad).fillMaxSize().background(colors.bg),
                transitionSpec = {
                    fadeIn(tween(180)) togetherWith fadeOut(tween(180))
                },
                label = "screen",
            ) { r ->
                when (r) {
                    "splash" -> Box(Modifier.fillMaxSize())
                    "error" -> ErrorScreen(str, ui.error, onConnectToggle)
                    "login" -> LoginScreen(
                        str = str,
                        waitingBrowser = ui.waitingBrowser,
                        onLogin = onLoginBrowser,
                        onScan = onScanQr,
                        onCancel = { vm.loginCancel() },
                        lang = lang,
                        onLang = { vm.setLang(it) },
                    )
                    "settings" -> SettingsScreen(
                        str = str,
                        dark = dark,
                        onDark = { vm.setDark(it) },
                        whitelist = whitelist,
                        onWhitelist = { vm.setWhitelist(it) },
                        games = games,
                        onGames = { vm.setGames(it) },
                        lang = lang,
                        onLangChange = { vm.setLang(it) },
                        alwaysOnActive = vm.isAlwaysOnActive(),
                        onOpenVpnSettings = onOpenVpnSettings,
                        onLogout = {
                            vm.setScreen("main")
                            vm.logout()
                        },
                        onCheckUpdates = {
                            vm.checkUpdate(
                                manual = true,
                                statusUpToDate = str.updateUpToDate,
                                statusUnreachable = str.updateCheckFailed,
                            )
                        },
                        version = version,
                    )
                    else -> MainScreen(
                        str = str,
                        ui = ui,
                        stats = stats,
                        nowMs = nowMs,
                        alwaysOnActive = vm.isAlwaysOnActive(),
                        onConnectToggle = onConnectToggle,
                        onUpdate = { vm.downloadUpdate(onInstallApk) },
                        onDismissUpdate = vm::dismissUpdate,
                    )
                }
            }
        }
    }
}

/**
 * Draws a surface-coloured bar under the status bar, with a status dot and title on the left and,
 * when enabled, a settings toggle pinned to the right.
 */
@Composable
private fun TopBar(vpnState: String, showGear: Boolean, inSettings: Boolean, onGear: () -> Unit) {
    val colors = Aura.colors
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface)
            .statusBarsPadding()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unknown or idle state strings fall through to the muted colour. Connecting and
        // reconnecting share the warning colour.
        val dot = when (vpnState) {
            "failed" -> colors.danger
            "connecting" -> colors.warning
            "connected" -> colors.success
            "reconnecting" -> colors.warning
            else -> colors.fgMuted
        }
        Box(Modifier.size(8.dp).background(dot, CircleShape))
        Spacer(Modifier.width(8.dp))
        Text("EvreDex", color = colors.fg, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        // The weighted spacer takes all leftover width, pushing the toggle to the right edge.
        Spacer(Modifier.weight(1f))
        if (showGear) {
            // Padding is applied after clickable, so the tap target covers the padded area, not
            // just the glyph.
            Box(
                Modifier
                    .background(colors.surfaceAlt, RoundedCornerShape(8.dp))
                    .clickable(onClick = onGear)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
            ) {
                // Shows a back arrow in the accent colour while in settings, and a gear elsewhere.
                // Both call the same onGear toggle.
                Text(
                    if (inSettings) "←" else "⚙",
                    color = if (inSettings) colors.accent else colors.fg,
                    fontSize = 18.sp,
                )
            }
        }
    }
}
