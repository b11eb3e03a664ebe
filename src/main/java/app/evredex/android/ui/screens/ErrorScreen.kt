/*
 * Shows a full-screen connection-failure state: a red circled exclamation mark, a bold heading,
 * the error detail and a retry button at the bottom. The screen holds no state of its own, so
 * leaving it depends on the caller reacting to onRetry.
 */
package app.evredex.android.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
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

/** Connection-failed terminal error state. */
@Composable
fun ErrorScreen(str: Str, error: String, onRetry: () -> Unit) {
    val c = Aura.colors
    Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // This spacer and the one before the button both have weight 1f, so they split the
        // leftover height equally. That places the icon and text group mid-screen and pushes the
        // button to the bottom edge of the 24dp padding.
        Spacer(Modifier.weight(1f))
        Box(Modifier.size(84.dp).border(4.dp, c.danger, CircleShape), contentAlignment = Alignment.Center) {
            Text("!", fontSize = 40.sp, fontWeight = FontWeight.Bold, color = c.danger)
        }
        Spacer(Modifier.height(20.dp))
        Text(str.connectionFailed, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = c.fg)
        Spacer(Modifier.height(8.dp))
        // An empty error string falls back to str.errorDefault. A string of only spaces is not
        // empty and is shown as is.
        Text(
            error.ifEmpty { str.errorDefault }, fontSize = 13.sp, color = c.fgMuted,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.weight(1f))
        // The click goes straight to onRetry.
        PillButton(str.tryAgain, c.accent, Color.White, onClick = onRetry)
    }
}
