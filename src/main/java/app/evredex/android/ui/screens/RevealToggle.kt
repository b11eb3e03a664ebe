package app.evredex.android.ui.screens

import androidx.compose.runtime.MutableState

/** Toggles the revealed state of an info cell. */
internal class RevealToggle(private val revealed: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Each call flips the shared state, so two calls restore it.
        revealed.value = !revealed.value
    }
}
