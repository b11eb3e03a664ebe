package app.evredex.android.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import app.evredex.android.ui.Str
import app.evredex.android.ui.UiState
import app.evredex.android.ui.theme.Aura
import app.evredex.android.vpn.Stats

/** Connection status and control, the live session info and the update banner. */
@Composable
fun MainScreen(
    str: Str,
    ui: UiState,
    stats: Stats,
    nowMs: Long,
    alwaysOnActive: Boolean,
    onConnectToggle: () -> Unit,
    onUpdate: () -> Unit,
    onDismissUpdate: () -> Unit,
) {
    val c = Aura.colors
    Column(Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        ui.update?.let { u ->
            Row(
                Modifier.fillMaxWidth().background(c.surfaceAlt, RoundedCornerShape(12.dp)).padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("${str.updateAvailable} ${u.version}", color = c.fg, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Text(
                    if (ui.updatePhase == "downloading") "${ui.updatePct}%" else str.updateAction,
                    color = c.accent, fontSize = 13.sp, fontWeight = FontWeight.Bold,
                    modifier = Modifier.clickable(onClick = onUpdate).padding(8.dp),
                )
                Text("✕", color = c.fgMuted, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onDismissUpdate).padding(8.dp))
            }
        }
        Spacer(Modifier.weight(1f))
        val (status, color) = when (ui.vpnState) {
            "connected" -> str.statusProtected to c.success
            "connecting" -> str.statusConnecting to c.warning
            "reconnecting" -> "${str.statusReconnecting} ${ui.attempt}" to c.warning
            else -> str.statusNotConnected to c.fgMuted
        }
        Box(Modifier.size(84.dp).border(4.dp, color, CircleShape))
        Spacer(Modifier.height(20.dp))
        Text(status, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = c.fg)
        if (alwaysOnActive) {
            Spacer(Modifier.height(8.dp))
            Text(
                str.killSwitchBadge, fontSize = 12.sp, color = c.success,
                modifier = Modifier.border(1.dp, c.success, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 4.dp),
            )
        }
        if (ui.vpnState == "connected") {
            Spacer(Modifier.height(20.dp))
            val secs = (nowMs - ui.connectedSinceMs).coerceAtLeast(0) / 1000
            val revealed = remember { mutableStateOf(false) }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InfoCell(str.session, "%02d:%02d:%02d".format(secs / 3600, secs / 60 % 60, secs % 60), Modifier.weight(1f))
                InfoCell(str.server, if (revealed.value) ui.serverIp else "•••", Modifier.weight(1f).clickable(onClick = RevealToggle(revealed)))
            }
            Spacer(Modifier.height(8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                InfoCell(str.speed, "↓ ${bytes(stats.downlink)}/s ↑ ${bytes(stats.uplink)}/s", Modifier.weight(1f))
                InfoCell(str.traffic, "↓ ${bytes(stats.downlinkTotal)} ↑ ${bytes(stats.uplinkTotal)}", Modifier.weight(1f))
            }
        }
        Spacer(Modifier.weight(1f))
        when (ui.vpnState) {
            "connected" -> PillButton(str.disconnect, c.surfaceAlt, c.fg, onClick = onConnectToggle)
            "connecting", "reconnecting" -> PillButton(str.pleaseWait, c.surfaceAlt, c.fgMuted, onClick = onConnectToggle)
            else -> PillButton(str.connect, c.accent, Color.White, onClick = onConnectToggle)
        }
    }
}

@Composable
private fun InfoCell(label: String, value: String, modifier: Modifier = Modifier) {
    val c = Aura.colors
    Column(modifier.background(c.surface, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp, vertical = 8.dp)) {
        Text(label, fontSize = 11.sp, color = c.fgMuted)
        Text(value, fontSize = 14.sp, fontWeight = FontWeight.Bold, color = c.fg)
    }
}

private fun bytes(n: Long): String = when {
    n < 1024 -> "$n B"
    n < 1024 * 1024 -> "%.1f KB".format(n / 1024.0)
    else -> "%.1f MB".format(n / 1048576.0)
}

@Composable
fun PillButton(text: String, bg: Color, fg: Color, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(52.dp).background(bg, RoundedCornerShape(26.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = fg, fontSize = 16.sp, fontWeight = FontWeight.Bold)
    }
}
