/*
 * Builds a CloudPlayerDialog on a Robolectric activity and checks which of its two listeners
 * fires. Clicking the positive button must dismiss the dialog and call only the confirm listener.
 * Cancelling, which is what the back key does to a cancelable dialog, must call the cancel
 * listener. Each listener stores the dialog it receives in an AtomicReference, so the test can
 * check that the same dialog instance is passed back.
 */
package com.sq.sdk.cloudgame.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CloudPlayerDialogTest {

    @Test
    public void confirmClosesDialogAndCallsOnlyConfirmListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<AlertDialog> confirmed = new AtomicReference<>();
        AtomicReference<AlertDialog> canceled = new AtomicReference<>();
        CloudPlayerDialog dialog = new CloudPlayerDialog.Builder(activity).content("exit?")
                .cancel("no").confirm("yes")
                .cancelListener(canceled::set).confirmListener(confirmed::set).build();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work the click posted run before the assertions.
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(dialog, confirmed.get());
        assertNull(canceled.get());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backKeyCountsAsCancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<AlertDialog> canceled = new AtomicReference<>();
        CloudPlayerDialog dialog = new CloudPlayerDialog.Builder(activity).content("exit?")
                .confirm("yes").cancelListener(canceled::set).build();
        dialog.show();

        // Dialog.cancel is the path the back key takes, so calling it directly exercises the same
        // listener.
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertSame(dialog, canceled.get());
    }
}
