/*
 * Robolectric tests of recording from the radio page, checked on disk in the "FM Radio" folder of
 * external storage, in the MediaStore, in toasts and in the service's foreground notification.
 * Each test plugs in a headset, binds the services, launches the activity and powers FM on through
 * radioOn, then picks the record menu item through record. radioOn must therefore run before
 * record, because the record item is picked on the page it returns. The helpers are static and
 * package-visible so that RecordingsPageTest can reuse them.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    /** Free blocks for room to record (about 400 MB). */
    static final int ROOM = 100000;

    /** Opens the radio page with a headset in and turns FM on from the power item. */
    static FMRadioActivity radioOn() {
        Host.headset(true);
        Host.bindServices();
        FMRadioActivity activity = Host.launch().get();
        // Power is pressed as a menu item, and idling runs the queued main-looper work before the
        // activity is handed back.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.power));
        Host.idle();
        return activity;
    }

    static void record(FMRadioActivity activity) {
        // Idling after the pick lets the queued recording work run, so a file exists when the
        // caller looks at the folder.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_record));
        Host.idle();
    }

    /**
     * listFiles returns null when the folder does not exist, which the refusal test uses to show
     * nothing was written.
     */
    static File[] recordings() {
        return new File(Environment.getExternalStorageDirectory(), "FM Radio").listFiles();
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }

    @Test
    public void recordFromTheMenuWritesAFileThatTheStopButtonEndsWithItsMediaRow() {
        Host.storage(ROOM);
        FMRadioActivity activity = radioOn();
        record(activity);

        assertTrue(activity.getFMIsRecording());
        View stop = activity.findViewById(R.id.ImageButtonStopRecording);
        assertTrue(stop.isShown());
        // Takes the first entry, on the assumption that the fresh storage holds only this one
        // recording.
        File file = recordings()[0];
        // The name must be "FM", eight digits, an underscore, six digits and ".3gpp", and the file
        // must already hold data while recording goes on.
        assertTrue(file.getName().matches("FM\\d{8}_\\d{6}\\.3gpp") && file.length() > 0);

        stop.performClick();
        Host.idle();
        assertFalse(activity.getFMIsRecording());
        assertFalse(stop.isShown());
        assertEquals(text(R.string.toste_two), ShadowToast.getTextOfLatestToast());
        // Once stopped, the file must have been added to the MediaStore: a query on its absolute
        // DATA path must find exactly one row.
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
            assertEquals(1, row.getCount());
        }
    }

    @Test
    public void recordIsRefusedWithoutMountedStorageOrWithTooLittleSpace() {
        // First refusal case: storage reported unmounted, with no free-space setup at all.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        FMRadioActivity activity = radioOn();
        record(activity);
        assertEquals(text(R.string.toste_four), ShadowToast.getTextOfLatestToast());

        Host.storage(1000); // 4 MB, under the 5 MB a recording needs
        record(activity);
        assertEquals(text(R.string.toste_six), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getFMIsRecording());
        // The folder was never created, so listFiles gives null rather than an empty array.
        assertNull(recordings());
    }

    @Test
    public void whileRecordingTheNotificationHidesSeekAndItsPlayStopEndsTheRecording() {
        Host.storage(ROOM);
        FMRadioActivity activity = radioOn();
        record(activity);

        // The notification's RemoteViews are inflated into a throwaway FrameLayout so that the
        // real visibilities of its seek buttons can be read.
        View bar = shadowOf(Host.service).getLastForegroundNotification().contentView
                .apply(Host.app(), new FrameLayout(Host.app()));
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.previous).getVisibility());
        assertEquals(View.INVISIBLE, bar.findViewById(R.id.next).getVisibility());

        // The notification's play/stop action is sent as a plain broadcast; it must end the
        // recording and leave the adapter unmuted.
        Host.app().sendBroadcast(new Intent("playOrStopFM"));
        Host.idle();
        assertFalse(activity.getFMIsRecording());
        assertFalse(Host.adapter.mMute);
    }
}
