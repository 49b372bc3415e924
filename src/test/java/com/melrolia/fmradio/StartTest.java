/*
 * Robolectric tests of the first launch, each binding the services before launching. With a
 * headset reported in, the radio page comes up in list navigation mode with three items, the FM
 * fragment in the content area, the power control visible and no dialog showing. Without a
 * headset, the headset-out alert is shown instead.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActionBar;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withHeadsetTheRadioPageShowsWithItsNavigation() {
        Host.headset(true);
        Host.bindServices();
        FMRadioActivity activity = Host.launch().get();

        ActionBar bar = activity.getActionBar();
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
        assertEquals(3, bar.getNavigationItemCount());
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content) instanceof FMRadioFragment);
        assertTrue(activity.findViewById(R.id.power).isShown());
        // Passes when no dialog was ever made, or when the latest one is no longer showing.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutHeadsetTheHeadsetDialogShows() {
        // Host.headset is never called here, so the headset is out.
        Host.bindServices();
        Host.launch();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(Host.app().getString(R.string.alert_dialog_headset_out),
                org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
