/*
 * Holds a light and a dark palette of the same color roles and hands one to composables through a
 * composition local; AuraTheme chooses it from its dark flag, and code inside content reads it.
 */
package app.evredex.android.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

private val Light = AuraColors(
    bg          = Color(0xFFEEF1F6),
    surface     = Color(0xFFFFFFFF),
    surfaceAlt  = Color(0xFFE4E9F1),
    fg          = Color(0xFF1A1D24),
    fgMuted     = Color(0xFF5A6472),
    accent      = Color(0xFF3B6FE0),
    border      = Color(0xFFD5DBE5),
    success     = Color(0xFF2FBF71),
    warning     = Color(0xFFF0A500),
    danger      = Color(0xFFE5484D),
)

/**
 * Only the background, surface, text, accent and border roles differ from Light; success, warning
 * and danger are the same.
 */
private val Dark = AuraColors(
    bg          = Color(0xFF0F1115),
    surface     = Color(0xFF1A1D24),
    surfaceAlt  = Color(0xFF22262F),
    fg          = Color(0xFFECEFF4),
    fgMuted     = Color(0xFF8A93A3),
    accent      = Color(0xFF4C8BF5),
    border      = Color(0xFF2A2F3A),
    success     = Color(0xFF2FBF71),
    warning     = Color(0xFFF0A500),
    danger      = Color(0xFFE5484D),
)

/**
 * Code outside any AuraTheme gets Dark by default; because the local is static, a changed value
 * recomposes all provided content.
 */
internal val LocalAuraColors = staticCompositionLocalOf { Dark }

@Composable
fun AuraTheme(
    dark: Boolean,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(
        LocalAuraColors provides if (dark) Dark else Light,
        content = content,
    )
}
