package it.evdano;

import static it.evdano.Phone.*;
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

import unnamed.InactivityTimer;

/** Job 16's timer, in a JVM of its own: the MIDlet quits after 90 s with no key pressed. */
public class InactivityTest {
    @After
    public void tearDown() throws Exception {
        wipe();
    }

    @Test
    public void quitsAfterNinetySecondsWithNoKeyPressed() throws Exception {
        firstRun("secret1");
        // After the 5.5 s sleep the idle time is 85.5 s, still under 90, so the MIDlet must be
        // running.
        InactivityTimer.lastActivity = System.currentTimeMillis() - 80000;
        Thread.sleep(5500);
        assertFalse(ended());
        // 91 s crosses the limit. until polls for up to 10 s for the quit.
        InactivityTimer.lastActivity = System.currentTimeMillis() - 91000;
        until(Phone::ended);
    }
}
