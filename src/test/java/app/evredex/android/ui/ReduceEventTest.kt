/*
 * Unit tests for reduceEvent, which turns a UiState, one JSON event and a clock reading into the
 * next UiState; each case compares whole states, so every field the reducer sets or leaves alone
 * is checked.
 */
package app.evredex.android.ui

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

class ReduceEventTest {
    /**
     * The clock defaults to 0 for cases that never look at connectedSinceMs.
     */
    private fun reduce(s: UiState, json: String, now: Long = 0) = reduceEvent(s, JSONObject(json), now)

    @Test fun statusKeepsOrClearsFields() {
        val connected = reduce(UiState(error = "old"), """{"type":"status","status":"connected","endpoint":"1.2.3.4:443"}""", 100)
        assertEquals(UiState(vpnState = "connected", serverIp = "1.2.3.4", connectedSinceMs = 100), connected)
        // still connected: start time and IP kept; no status: state kept
        assertEquals(connected, reduce(connected, """{"type":"status","status":"connected"}""", 200))
        assertEquals(connected, reduce(connected, """{"type":"status"}""", 200))
        val re = reduce(connected, """{"type":"status","status":"reconnecting","attempt":2}""")
        assertEquals(2, re.attempt)
        // Failed leaves only vpnState and error set; attempt, IP and start time all go back to
        // their defaults.
        assertEquals(UiState(vpnState = "failed", error = "x"), reduce(re, """{"type":"status","status":"failed","attempt":3,"error":"x"}"""))
    }

    @Test fun authenticatedOnlyWhenPresent() {
        // A missing authenticated key leaves null, not false.
        assertEquals(null, reduce(UiState(), """{"type":"status","status":"disconnected"}""").authenticated)
        assertEquals(false, reduce(UiState(), """{"type":"status","authenticated":false}""").authenticated)
        assertEquals(true, reduce(UiState(), """{"type":"login_complete"}""").authenticated)
    }

    @Test fun updateProgressNotAfterReady() {
        val ready = UiState(updatePhase = "ready", updatePct = 100)
        // A late progress event leaves a ready state as it is.
        assertEquals(ready, reduce(ready, """{"type":"update_progress","update_progress":40}"""))
        assertEquals(UiState(updatePhase = "downloading", updatePct = 40), reduce(UiState(), """{"type":"update_progress","update_progress":40}"""))
    }

    @Test fun loggedOutResets() {
        val s = UiState(authenticated = true, vpnState = "connected", serverIp = "h", snackbar = "m", updatePhase = "ready")
        assertEquals(UiState(authenticated = false), reduce(s, """{"type":"logged_out"}"""))
    }
}
