/*
 * Checks that constructing a RotationWidget registers it in the widgets collection of the
 * OrientationWidgetManager singleton, and that a landscape change dispatched through that
 * collection sets its angle to 90. The finally block removes the widget, because the singleton
 * outlives the test and would otherwise keep the widget registered for later tests.
 */
package com.sq.sdk.cloudgame.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;

import com.sq.sdk.cloudgame.widget.nav.RotationWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrientationWidgetManagerTest {

    @Test
    public void rotationWidgetFollowsOrientationDispatchedThroughRegistry() {
        // Nothing registers the widget explicitly, so the contains check shows that construction
        // alone adds it.
        RotationWidget widget = new RotationWidget(RuntimeEnvironment.getApplication());
        OrientationWidgetManager manager = OrientationWidgetManager.Holder.INSTANCE;
        try {
            assertTrue(manager.widgets.contains(widget));
            // The player's callback walks the registry the same way on a cloud orientation change.
            for (OrientationWidget registered : manager.widgets) {
                registered.onOrientationChange(Configuration.ORIENTATION_LANDSCAPE);
            }
            assertEquals(90, widget.angle);
        } finally {
            manager.widgets.remove(widget);
        }
    }
}
