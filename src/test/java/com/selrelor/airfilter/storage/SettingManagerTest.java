package com.selrelor.airfilter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {

    @Test
    public void valuesRoundTripThroughTheProvider() {
        SettingManager settings = new SettingManager(RuntimeEnvironment.getApplication())
                .useDatabase(JmSettingConfig.DB_NAME.USER);
        settings.putString("phone", "13800000000");
        settings.putString("phone", "13900000000");
        settings.putBoolean("push", true);
        settings.putLong("exp", 1234567890123L);

        SettingManager again = new SettingManager(RuntimeEnvironment.getApplication());
        assertEquals("13900000000", again.getString("phone", null));
        assertTrue(again.getBoolean("push", false));
        assertEquals(1234567890123L, again.getLong("exp", 0));
        assertEquals("none", again.getString("missing", "none"));
        assertEquals(7L, again.getLong("push", 7));
    }
}
