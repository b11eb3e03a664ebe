/*
 * Immutable value for an offered update, stored in the nullable UiState.update field.
 */
package app.evredex.android.ui

data class UpdateInfo(val version: String, val url: String, val sha256: String)
