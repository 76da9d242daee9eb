/*
 * Tracks a keyboard session from connection to loss and decides, from times supplied by the
 * caller, when a single out-of-range alert should ring. connected starts or continues a session
 * and clears any loss; lost records when the loss began unless the keyboard is still held.
 * shouldRing is meant to be polled and returns true at most once per loss episode.
 */
package lu.md.keybridge;

/**
 * AlarmRule decides when the out-of-range alert should ring.
 *
 * Pure logic, no Android dependency, so it can be unit-tested on the JVM.
 * All times are in milliseconds and are supplied by the caller (now).
 */
final class AlarmRule {

    static final long PAUSE_MS = 60L * 60L * 1000L;     // one hour
    static final long MIN_CONNECTED_MS = 60_000L;       // a "real" session lasted at least this long
    static final long LOST_MS = 15_000L;                // only alert if still off after this long

    private long connectedSince = -1;   // when the current/last session began (-1 = none)
    /**
     * Because -2 is negative, shouldRing treats a blip like being in range and never rings for it.
     */
    private long lostSince = -1;        // when the keyboard went out of range, or -2 if it was a brief blip
    private boolean fired;              // already alerted for this out-of-range episode

    /** The keyboard just connected (or reconnected). */
    void connected(long now) {
        // Example: connected at 0, lost at 120000, back at 130000; the gap of 10000 is under
        // LOST_MS, so the session keeps connectedSince 0.
        boolean quickReconnect = connectedSince >= 0 && lostSince >= 0
                && now - lostSince < LOST_MS;
        if (!quickReconnect) {
            connectedSince = now;   // a genuinely new session (not a brief blip)
        }
        lostSince = -1;
        fired = false;
    }

    /** The keyboard went out of range. */
    void lost(long now, boolean keyboardStillHeld) {
        if (keyboardStillHeld || connectedSince < 0) {
            reset();
            return;
        }
        if (lostSince < 0) {
            // Example: connected at 0, lost at 30000; 30000 is under MIN_CONNECTED_MS, so this is
            // a blip. Later calls keep the first loss time.
            lostSince = (now - connectedSince < MIN_CONNECTED_MS) ? -2 : now; // -2 = brief blip
        }
    }

    /** Should an alert ring now? (cheap to call often) */
    boolean shouldRing(long now, boolean pocketDetectionEnabled, long pauseUntil) {
        if (!pocketDetectionEnabled || fired) {
            return false;
        }
        if (lostSince < 0) {
            return false;                               // keyboard in range / nothing to alert on
        }
        if (now - lostSince < LOST_MS) {
            return false;                               // too soon - might just be a blip
        }
        if (now < pauseUntil) {
            return false;                               // still paused
        }
        // Set before returning so repeated polls don't ring again until connected or reset clears
        // it.
        fired = true;
        return true;
    }

    /** Reset all state. */
    void reset() {
        connectedSince = -1;
        lostSince = -1;
        fired = false;
    }
}
