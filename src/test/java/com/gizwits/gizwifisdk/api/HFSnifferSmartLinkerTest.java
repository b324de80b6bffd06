/*
 * Checks that a run of the shared HFSnifferSmartLinker ends either at its own timeout or on stop,
 * and that the same instance can be started again once a run has ended.
 */
package com.gizwits.gizwifisdk.api;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class HFSnifferSmartLinkerTest {

    @Test
    public void aRunEndsAtTheLinkersTimeoutOrAStop() {
        HFSnifferSmartLinker linker = HFSnifferSmartLinker.sharedInstance();
        linker.start("home-wifi", "secret", 0, RuntimeEnvironment.getApplication());
        assertTrue(linker.isRunning());
        // The linker's timeout, whenever it comes, reaches the registered listener and ends the run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertFalse(linker.isRunning());

        // The linker is the shared instance that the timeout just stopped, so this start shows
        // that an ended run leaves it able to start again.
        linker.start("home-wifi", "secret", 0, RuntimeEnvironment.getApplication());
        assertTrue(linker.isRunning());
        linker.stop();
        assertFalse(linker.isRunning());
    }
}
