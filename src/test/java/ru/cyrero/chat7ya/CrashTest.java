/*
 * Checks that a crash recorded with no session is kept on the device, then sent once anna signs in
 * and cleared afterwards. errors() copies the server's errors list under the store lock, so the
 * test reads a snapshot.
 */
package ru.cyrero.chat7ya;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class CrashTest extends AppTest {

    private List<JSONObject> errors() {
        synchronized (server.store) {
            return new ArrayList<>(server.store.<List<JSONObject>>area("errors", ArrayList::new));
        }
    }

    @Test public void storedCrashReachesServerOnceSignedIn() throws Exception {
        CrashReporter.record(app, new Thread("7ya-ws"), new IllegalStateException("boom"));
        // no session yet: it waits
        assertFalse(CrashReporter.sendPendingNow(app));
        assertNotNull(CrashReporter.pending(app));

        login("anna", "anna-pass-1");
        CrashReporter.sendPendingInBackground(app);
        waitFor(() -> errors().size() == 1);
        JSONObject e = errors().get(0);
        assertEquals("android-crash", e.getString("where"));
        assertTrue(e.getString("message"), e.getString("message").contains("IllegalStateException"));
        // The stored report must be cleared once the server has it.
        waitFor(() -> CrashReporter.pending(app) == null);
    }
}
