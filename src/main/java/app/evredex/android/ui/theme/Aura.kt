package app.evredex.android.ui.theme

import androidx.compose.runtime.Composable

/** Convenience accessor for the current theme colors, e.g. `Aura.colors.bg`. */
object Aura {
    val colors: AuraColors
        /**
         * Only readable during composition; returns the nearest AuraTheme palette.
         */
        @Composable get() = LocalAuraColors.current
}
