/*
 * Checks generated view bindings against layouts inflated under Robolectric. Each binding's fields
 * must be the very views found by id, and binding must clear the root's tag. A binding must also
 * refuse a root inflated from another layout. The message-center case also follows the
 * pending-bindings flag from creation until a frame runs after the root is attached to an activity
 * window.
 */
package com.selrelor.airfilter.databinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.selrelor.airfilter.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    /**
     * Inflates with no parent, so the returned view is the layout's own root, attached to no
     * window until a test attaches it.
     */
    private static View inflate(int layout) {
        return LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(layout, null);
    }

    @Test
    public void theMessageCenterBindingHoldsItsViewsAndRunsItsFirstPass() {
        View root = inflate(R.layout.activity_message_center);
        MessageCenterActivityBinding binding = MessageCenterActivityBinding.inflate(root, null);
        assertSame(root.findViewById(R.id.title_bar), binding.titleBar);
        assertSame(root.findViewById(R.id.empty_page), binding.emptyPage);
        assertSame(root.findViewById(R.id.recycler_view), binding.recyclerView);
        // The inflated root carries a layout tag that binding consumes, so a null tag afterwards
        // shows the binding took the view.
        assertNull(root.getTag());
        assertTrue(binding.hasPendingBindings());
        // The first pass runs on a frame once the root is in a window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(root);
        // A second of main-looper time lets the queued frame run the first pass, which clears the
        // pending flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(binding.hasPendingBindings());
    }

    @Test
    public void theItemBindingsTakeTheirOwnLayoutsOnly() {
        View unbind = inflate(R.layout.item_message_unbind);
        ItemMessageUnbindBinding.inflate(unbind, null);
        assertNull(unbind.getTag());
        View share = inflate(R.layout.item_message_share);
        ItemMessageShareBinding.inflate(share, null);
        assertNull(share.getTag());
        View business = inflate(R.layout.item_message_business);
        ItemMessageBusinessBinding.inflate(business, null);
        assertNull(business.getTag());

        // The unbind layout's root carries the tag named in the expected message, and the share
        // binding rejects it with a RuntimeException.
        try {
            ItemMessageShareBinding.inflate(inflate(R.layout.item_message_unbind), null);
            fail("bound a view of another layout");
        } catch (RuntimeException e) {
            assertEquals("view tag isn't correct on view:layout/item_message_unbind_0", e.getMessage());
        }
    }
}
