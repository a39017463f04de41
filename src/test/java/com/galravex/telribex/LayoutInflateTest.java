package com.galravex.telribex;

import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Every layout the code inflates or sets inflates, its views' classes included. */
@RunWith(RobolectricTestRunner.class)
public class LayoutInflateTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // the player's layout holds <fragment> tags: an Activity's inflater builds them
        FragmentActivity app = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // appcompat's layouts (in R through --extra-packages) need its theme
        app.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
        // the player's fragment reads the context the SDK's init keeps
        com.cylara.utils.AppContext.init(app.getApplicationContext());
        LayoutInflater inflater = app.getLayoutInflater();
        Field[] layouts = R.layout.class.getFields();
        assertTrue(layouts.length >= 27);
        for (Field layout : layouts) {
            try {
                assertNotNull(inflater.inflate(layout.getInt(null), new FrameLayout(app), true));
            } catch (RuntimeException e) {
                throw new AssertionError("layout " + layout.getName(), e);
            }
        }
    }
}
