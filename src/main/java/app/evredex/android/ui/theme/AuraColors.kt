package app.evredex.android.ui.theme

import androidx.compose.ui.graphics.Color

/** Theme-aware color roles. */
data class AuraColors(
    val bg: Color,
    val surface: Color,
    val surfaceAlt: Color,
    val fg: Color,
    val fgMuted: Color,
    val accent: Color,
    val border: Color,
    val success: Color,
    val warning: Color,
    val danger: Color,
)
