/*
 * Checks SettingManager values as stored through its content provider. It covers typed put and get
 * round trips and the defaults for missing or mistyped keys. It also covers batches applied
 * straight through the ContentResolver, where a failing operation rolls back the whole batch and a
 * delete on the table URI clears every key.
 */
package com.selrelor.airfilter.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SettingManagerTest {

    @Test
    public void valuesRoundTripThroughTheProvider() {
        SettingManager settings = new SettingManager(RuntimeEnvironment.getApplication())
                .useDatabase(JmSettingConfig.DB_NAME.USER);
        settings.putString("phone", "13800000000");
        // A second put of the same key replaces the first value.
        settings.putString("phone", "13900000000");
        settings.putBoolean("push", true);
        settings.putLong("exp", 1234567890123L);

        // A manager built without useDatabase reads the same values the USER one wrote.
        SettingManager again = new SettingManager(RuntimeEnvironment.getApplication());
        assertEquals("13900000000", again.getString("phone", null));
        assertTrue(again.getBoolean("push", false));
        assertEquals(1234567890123L, again.getLong("exp", 0));
        assertEquals("none", again.getString("missing", "none"));
        // push holds a boolean, so reading it as a long returns the default 7.
        assertEquals(7L, again.getLong("push", 7));
    }

    @Test
    public void aFailedBatchLeavesNoValueAndATableDeleteClearsEveryKey() throws Exception {
        SettingManager settings = new SettingManager(RuntimeEnvironment.getApplication());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri table = JmSettingConfig.uriMap.get(JmSettingConfig.DB_NAME.USER);
        String authority = table.getAuthority();
        try {
            // The insert succeeds, but the update expects exactly one row at a key that doesn't
            // exist. The batch throws, and the insert is rolled back with it.
            resolver.applyBatch(authority, new ArrayList<>(Arrays.asList(
                    ContentProviderOperation.newInsert(table).withValue("key", "rolled").withValue("value", "2").build(),
                    ContentProviderOperation.newUpdate(Uri.withAppendedPath(table, "absent"))
                            .withValue("value", "3").withExpectedCount(1).build())));
        } catch (OperationApplicationException expected) {
            // the update finds no row
        }
        assertEquals("none", settings.getString("rolled", "none"));

        settings.putString("kept", "1");

        // A delete with no key clears the table. The third insert's value is a back reference to
        // result 1, the "new" insert.
        resolver.applyBatch(authority, new ArrayList<>(Arrays.asList(
                ContentProviderOperation.newDelete(table).build(),
                ContentProviderOperation.newInsert(table).withValue("key", "new").withValue("value", "4").build(),
                ContentProviderOperation.newInsert(table).withValue("key", "ref").withValueBackReference("value", 1).build())));
        // Runs pending main looper work before the reads.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("none", settings.getString("kept", "none"));
        assertEquals("4", settings.getString("new", null));
    }
}
