/*
 * Robolectric tests of the recordings list, the third navigation item of the radio page. Each test
 * makes a recording through RecordingTest's helpers, switches to the list with page and finds the
 * row by its name text. It then drives the row's "more" menu and the dialogs that follow, checking
 * the file on disk, its MediaStore row, toasts and started intents. mediaRow and uri read the
 * MediaStore back by absolute path, so every rename or delete is checked both on the file and in
 * its row.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class RecordingsPageTest {
    // the row's context menu, in its order
    private static final int RENAME = 0;
    private static final int DELETE = 1;
    private static final int RINGTONE = 2;
    private static final int SHARE = 3;

    /**
     * Set by recorded() or directly by a test; page, list, row and shownText read it, so they only
     * work after it is set.
     */
    private FMRadioActivity activity;

    /** Turns FM on, records from the menu and stops from the radio page, then lets a minute pass. */
    private File recorded() {
        Host.storage(RecordingTest.ROOM);
        activity = RecordingTest.radioOn();
        RecordingTest.record(activity);
        // Stops from the radio page and idles so the stop, and the MediaStore row that comes with
        // it, finish before the file is used.
        activity.findViewById(R.id.ImageButtonStopRecording).performClick();
        Host.idle();
        File file = RecordingTest.recordings()[0];
        // Backdates the file by 60000 ms, so its modification time lies well before anything the
        // test does next.
        file.setLastModified(System.currentTimeMillis() - 60000);
        return file;
    }

    private void page() {
        // Index 2 is the last of the three navigation items StartTest counts, the recordings list.
        activity.getActionBar().setSelectedNavigationItem(2);
        Host.idle();
    }

    private ListView list() {
        return (ListView) activity.findViewById(android.R.id.list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.List_Record_name)).getText().toString();
    }

    /**
     * Scans only the rows currently laid out as child views and matches their name text against
     * the file name; returns null when the row is not shown, and callers then fail with a
     * NullPointerException.
     */
    private View row(File file) {
        ListView list = list();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name(list.getChildAt(i)).equals(file.getName())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Picks an item of the menu that the row's "more" button opens. */
    private void menu(File file, int item) {
        row(file).findViewById(R.id.more).performClick();
        // The menu item is clicked by position, with a null view and the index used as both
        // position and id.
        dialog().getListView().performItemClick(null, item, item);
        Host.idle();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void rename(File file, String name) {
        menu(file, RENAME);
        ((EditText) dialog().findViewById(R.id.rename_edit)).setText(name);
        // Confirms the rename with the positive button; idling then lets the page apply it and
        // post its toast.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /** The file's MediaStore row: its _id and display name; null when it has none. */
    private static String[] mediaRow(File file) {
        // The projection puts _ID first and DISPLAY_NAME second, matching the column indexes 0 and
        // 1 read below.
        try (Cursor row = Host.app().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME },
                MediaStore.Audio.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
            // moveToFirst is false when no row matches, giving null; the delete test relies on
            // that.
            return row.moveToFirst() ? new String[] { row.getString(0), row.getString(1) } : null;
        }
    }

    private static Uri uri(File file) {
        // Builds EXTERNAL_CONTENT_URI followed by the row's _id; throws a NullPointerException
        // when the file has no row.
        return Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, mediaRow(file)[0]);
    }

    private static String text(int id) {
        return Host.app().getString(id);
    }

    private String shownText() {
        TextView none = (TextView) activity.findViewById(R.id.TextViewNoRec);
        // Gives the text only while the no-record view is shown, and null while the list has rows.
        return none.isShown() ? none.getText().toString() : null;
    }

    @Test
    public void theListShowsEachRecordingWithSizeAndDateOrTheNoRecordOrNoSdText() {
        Host.storage(RecordingTest.ROOM);
        activity = RecordingTest.radioOn();
        page();
        // An empty folder shows the no-record text.
        assertEquals(text(R.string.no_record), shownText());

        RecordingTest.record(activity); // goes back to the radio page to record
        activity.findViewById(R.id.ImageButtonStopRecording).performClick();
        page();
        File file = RecordingTest.recordings()[0];
        View row = row(file);
        assertNull(shownText());
        // Size is whole kilobytes, rounded down: a 5000-byte file shows "4KB", since 5000 / 1024 =
        // 4.
        assertEquals(file.length() / 1024 + "KB", ((TextView) row.findViewById(R.id.text2)).getText());
        // Twelve-hour clock with an am/pm marker, taken from the file's modification time.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd hh:mm aaa").format(new Date(file.lastModified())),
                ((TextView) row.findViewById(R.id.text3)).getText());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // The unmount broadcast carries the storage directory as a file uri; after idling, the
        // page must switch to the no-SD text.
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())));
        Host.idle();
        assertEquals(text(R.string.no_sd), shownText());
    }

    @Test
    public void tappingARowPlaysThatRowsFileWithEmptyFilesLeftOut() throws IOException {
        File dir = recorded().getParentFile();
        // Three zero-length files and one 2048-byte file are added next to the recording, so only
        // two rows may appear.
        for (String empty : new String[] { "a", "b", "c" }) {
            new File(dir, empty + ".3gpp").createNewFile();
        }
        Files.write(new File(dir, "Morning.3gpp").toPath(), new byte[2048]);
        page();
        // the framework's rule for apps targeting 24 and up: a file:// uri leaving the app throws
        if (activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeath().build());
        }

        ListView list = list();
        assertEquals(2, list.getCount());
        for (int i = 0; i < 2; i++) {
            // Each shown row is clicked, and the next started activity must be a VIEW of
            // audio/3gpp whose data is the file uri built from that row's own name, so the row
            // order does not matter.
            list.performItemClick(list.getChildAt(i), i, i);
            Intent play = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, play.getAction());
            assertEquals("audio/3gpp", play.getType());
            assertEquals(Uri.fromFile(new File(dir, name(list.getChildAt(i)))), play.getData());
        }
        // The empty files are deleted from disk, not just left out of the list.
        assertFalse(new File(dir, "a.3gpp").exists());
    }

    @Test
    public void renameKeepsItsChecksThenRenamesTheFileAndItsRow() throws IOException {
        File file = recorded();
        Files.write(new File(file.getParent(), "Morning.3gpp").toPath(), new byte[2048]);
        page();

        // Each name pairs with the refusal toast at the same index: blank, containing a slash, the
        // current name unchanged, and the name of the other existing file; the file must survive
        // every one of them.
        String[] names = { " ", "a/b", file.getName().replace(".3gpp", ""), "Morning" };
        int[] refusals = { R.string.toast_recordfile_not_input, R.string.wrong_file_name,
                R.string.toast_recordfile_not_change, R.string.same_name };
        for (int i = 0; i < names.length; i++) {
            rename(file, names[i]);
            assertEquals(text(refusals[i]), ShadowToast.getTextOfLatestToast());
            assertTrue(file.exists());
        }

        // The uri is read before the rename to prove that the MediaStore row keeps its _id and is
        // updated in place.
        Uri uri = uri(file);
        rename(file, "Evening");
        File renamed = new File(file.getParent(), "Evening.3gpp");
        assertTrue(renamed.exists() && !file.exists());
        assertEquals(uri, uri(renamed));
        // The display name is updated together with its extension.
        assertEquals("Evening.3gpp", mediaRow(renamed)[1]);
    }

    @Test
    public void deleteRemovesTheFileAndItsRow() {
        File file = recorded();
        page();
        menu(file, DELETE);
        // Delete asks for confirmation first; the positive button carries it out.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertFalse(file.exists());
        assertNull(mediaRow(file));
        // With its only recording gone, the list falls back to the no-record text.
        assertEquals(text(R.string.no_record), shownText());
    }

    @Test
    public void shareSendsTheRowsUri() {
        File file = recorded();
        page();
        menu(file, SHARE);

        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT, and its stream must
        // be the MediaStore content uri, not a file uri.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void setRingtoneBroadcastsTheRowsUri() {
        File file = recorded();
        page();
        menu(file, RINGTONE);

        Intent ring = null;
        // Keeps the last broadcast with that action, or null when none was sent; the uri travels
        // as a string extra.
        for (Intent sent : shadowOf(Host.app()).getBroadcastIntents()) {
            ring = "AP_SET_CALL_RINGTONE".equals(sent.getAction()) ? sent : ring;
        }
        assertEquals(uri(file).toString(), ring.getStringExtra("callringUri"));
    }

    @Test
    public void everyActionIsRefusedWhileTheFileIsBeingRecorded() throws InterruptedException {
        Host.storage(RecordingTest.ROOM);
        activity = RecordingTest.radioOn();
        RecordingTest.record(activity);
        // A real two-second wait, so the recorder has been writing the file in wall-clock time
        // before the page lists it.
        Thread.sleep(2000);
        page();
        File file = RecordingTest.recordings()[0];

        for (int item : new int[] { RENAME, DELETE, RINGTONE, SHARE }) {
            // The menu is reopened for every item, because each pick closes it.
            row(file).findViewById(R.id.more).performClick();
            AlertDialog menu = dialog();
            // the recorder writes on early in a second (file times may lag the clock by a few ms),
            // and the item is picked in it
            Thread.sleep(1100 - System.currentTimeMillis() % 1000);
            // Advances the looper clock by 500 ms so that queued work runs before the item is
            // picked.
            Host.idleFor(500);
            menu.getListView().performItemClick(null, item, item);
            assertEquals(text(R.string.toast_recording), ShadowToast.getTextOfLatestToast());
        }
        // No rename dialog was added and no activity was started, so none of the refused actions
        // ran.
        assertNull(activity.getFragmentManager().findFragmentByTag("FMRecordDialog"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(file.exists());

        // Goes back to the radio page, where the stop button lives.
        activity.getActionBar().setSelectedNavigationItem(0);
        Host.idle();
        activity.findViewById(R.id.ImageButtonStopRecording).performClick();
        // A second of wall-clock time passes after the stop, before the same delete is tried again
        // and must now succeed.
        Thread.sleep(1000);
        page();
        menu(file, DELETE);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(file.exists());
    }
}
