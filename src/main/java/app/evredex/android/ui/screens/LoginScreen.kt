/*
 * Draws a sign-in screen: a row of language chips pinned to the top-right corner, and a centered
 * column with a title, a subtitle and action buttons. The screen keeps no state of its own. The
 * caller supplies the strings, the current language and the waiting flag, and receives every tap
 * through callbacks. While waitingBrowser is true, the column shows a waiting message and a cancel
 * button instead of the sign-in and QR-scan buttons.
 */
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.evredex.android.ui.Str
import app.evredex.android.ui.theme.Aura

@Composable
fun LoginScreen(
    str: Str,
    waitingBrowser: Boolean,
    onLogin: () -> Unit,
    onScan: () -> Unit,
    onCancel: () -> Unit,
    lang: String,
    onLang: (String) -> Unit,
) {
    val colors = Aura.colors
    Box(modifier = Modifier.fillMaxSize()) {
        // Language picker, top-right
        Row(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Selection is an exact match on lowercase codes, so a lang of "EN" or "en-US" leaves
            // both chips unselected.
            LangChip("EN", lang == "en") { onLang("en") }
            LangChip("RU", lang == "ru") { onLang("ru") }
        }

        // The padding comes before fillMaxWidth, so the column fills the width minus a 24dp inset
        // on each side.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 24.dp)
                .fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                str.loginTitle, color = colors.fg,
                fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                str.loginSubtitle, color = colors.fgMuted,
                fontSize = 14.sp, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))

            // Only one button set exists at a time, so onLogin and onScan cannot be triggered
            // while waiting; only onCancel and the language chips remain reachable.
            if (waitingBrowser) {
                Text(str.waitingBrowser, color = colors.fgMuted, fontSize = 14.sp)
                Spacer(Modifier.height(16.dp))
                PillButton(str.cancel, colors.surfaceAlt, colors.fg, onClick = onCancel)
            } else {
                PillButton(str.signInBrowser, colors.accent, Color.White, onClick = onLogin)
                Spacer(Modifier.height(12.dp))
                PillButton(str.scanQr, colors.surfaceAlt, colors.fg, onClick = onScan)
            }
        }
    }
}

@Composable
fun LangChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val c = Aura.colors
    // Because clickable comes before padding, the tap target covers the whole chip, padding
    // included, not just the text.
    Box(
        modifier = Modifier
            .border(1.dp, if (selected) c.accent else c.border, RoundedCornerShape(8.dp))
            .background(if (selected) c.surfaceAlt else c.surface, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        // The label takes the accent color when selected, matching the border color, so the
        // selected chip shows accent on both edge and text.
        Text(
            label,
            color = if (selected) c.accent else c.fgMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
