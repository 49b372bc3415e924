/*
 * Checks the radio page end to end. Each test opens FMRadioActivity against the Host services and
 * works the page as a user would: menu items, buttons, the seek bar, headset, audio focus and
 * calls. It then asserts on what FMRadioService tuned, what the adapter was told and what the
 * views show. The page ignores presses that come too close together, so helpers sleep real time
 * between presses and then advance the main looper's clock. FM turn-on waits through
 * Host.runUntil. Static fields of FMRadioService carry over between tests, so they are reset
 * around each one.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/** The radio page's jobs, from FMRadioActivity through FMRadioService to the adapter stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RadioPageTest {
    /**
     * Set by open; tests that skip open work through Host alone.
     */
    private FMRadioActivity activity;

    /** Each test is a fresh process: the service's frequency starts unset. */
    @Before
    public void freshProcess() {
        FMRadioService.mCurrentFre = 0;
    }

    @After
    public void resetStep() {
        // With this value, + moves 87500 to 87600 kHz. The exact-multiple preference makes it move
        // to 87550, and this static must not carry that into later tests.
        FMRadioService.mSettingsExactMultiple = 10;
    }

    /** Services bound, stations on air at 91.0, 98.1 (with RDS) and 104.5, the page opened. */
    private void open(boolean headset) {
        Host.headset(headset);
        Host.bindServices();
        Host.adapter.putStation(91.0F, null, null);
        Host.adapter.putStation(98.1F, "Radio1", "News at ten");
        Host.adapter.putStation(104.5F, null, null);
        // One second of looper time lets the services settle before the page opens.
        Host.idleFor(1000);
        activity = Host.launch().get();
    }

    /** A user's presses come apart: power ignores one within 800 ms of the last, +/- within 500 ms. */
    private void powerItem() throws InterruptedException {
        boolean on = activity.getFmIsOn();
        // Only an off press waits, since the on press before it is recent. An on press does not
        // wait, so a caller turning FM back on quickly must sleep itself.
        Thread.sleep(on ? 850 : 0);
        shadowOf(activity).clickMenuItem(R.id.power);
        // Waits until the on state flips, whichever way it was.
        Host.runUntil(() -> activity.getFmIsOn() != on);
        Host.idleFor(1000);
    }

    private void click(int id) throws InterruptedException {
        // 550 ms of real time clears the 500 ms window since the previous press; the 1000 ms of
        // looper time after it runs the seek or tune it started.
        Thread.sleep(550);
        activity.findViewById(id).performClick();
        Host.idleFor(1000);
    }

    private boolean shown(int id) {
        return activity.findViewById(id).isShown();
    }

    /** The frequency the digits show, e.g. "98.1". */
    private String digits() {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] { R.id.ImageViewFirst, R.id.ImageViewSec, R.id.ImageViewTh, R.id.ImageViewFour }) {
            ImageView digit = activity.findViewById(id);
            if (digit.getVisibility() == View.VISIBLE) {
                // Each digit image shows its number as the drawable level, and hidden digits add
                // nothing. So 87.5 is read from three visible images and 108.0 from four, with the
                // point placed before the last digit.
                text.append(id == R.id.ImageViewFour ? "." : "").append(digit.getDrawable().getLevel());
            }
        }
        return text.toString();
    }

    private static int tunedKhz() {
        return Host.service.getTunedFrequency();
    }

    private static ArrayList<HashMap<String, Object>> favourites() {
        // Reads the saved favourites straight from FMSharePreference; each map has a "name" entry.
        return new FMSharePreference(Host.app()).getAllStation();
    }

    @Test
    public void powerItemShowsThePageAndNotificationThenHidesThem() throws Exception {
        open(true);
        assertFalse(shown(R.id.ImageViewSec));

        powerItem();
        assertTrue(Host.adapter.isPowerUp());
        // FM starts at the bottom of the band, 87.5 MHz, and the notification shows the same
        // frequency as "87.5MHZ".
        assertEquals("87.5", digits());
        assertTrue(shown(R.id.StationName) && shown(R.id.SeekBar) && shown(R.id.ImageButtonNext));
        Notification notification = shadowOf(Host.service).getLastForegroundNotification();
        // Inflating the RemoteViews with a null parent yields a view tree whose text can be read.
        View bar = notification.contentView.apply(Host.app(), null);
        assertEquals("87.5MHZ", ((TextView) bar.findViewById(R.id.frequency)).getText().toString());

        powerItem();
        assertFalse(Host.adapter.isPowerUp());
        assertFalse(shown(R.id.ImageViewSec) || shown(R.id.SeekBar) || shown(R.id.ImageButtonNext));
    }

    @Test
    public void plusAndMinusStepATenthAndStopAtTheBandEdges() throws Exception {
        open(true);
        Host.adapter.putStation(108.0F, null, null); // Previous from the bottom wraps to the top
        powerItem();

        // At the band floor the minus button is disabled, and clicking it anyway leaves 87500 kHz.
        assertFalse(activity.findViewById(R.id.ImageButtonDecrease).isEnabled());
        click(R.id.ImageButtonDecrease);
        assertEquals(87500, tunedKhz());
        click(R.id.ImageButtonAdd);
        assertEquals(87600, tunedKhz());
        assertEquals("87.6", digits());

        // Previous from 87.6 wraps to the station at 108.0, the band top. There plus is disabled
        // and a click leaves 108000.
        click(R.id.ImageButtonPre);
        assertEquals("108.0", digits());
        assertFalse(activity.findViewById(R.id.ImageButtonAdd).isEnabled());
        click(R.id.ImageButtonAdd);
        assertEquals(108000, tunedKhz());
        click(R.id.ImageButtonDecrease);
        assertEquals(107900, tunedKhz());
        assertEquals("107.9", digits());
    }

    @Test
    public void withExactMultipleTheStepIsAFiftieth() throws Exception {
        // Saved before open so the page reads the preference at launch; each + then moves 50 kHz,
        // so 87500 becomes 87550.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putBoolean("exactmultiple_key", true).commit();
        open(true);
        powerItem();

        click(R.id.ImageButtonAdd);
        assertEquals(87550, tunedKhz());
    }

    @Test
    public void previousAndNextGoToTheNeighbouringStation() throws Exception {
        open(true);
        powerItem();

        // Next and previous jump between stations on air and skip the channels in between: 87.5,
        // then 91.0, then 98.1, then back to 91.0.
        click(R.id.ImageButtonNext);
        assertEquals("91.0", digits());
        click(R.id.ImageButtonNext);
        assertEquals("98.1", digits());
        click(R.id.ImageButtonPre);
        assertEquals("91.0", digits());
        assertEquals(91000, tunedKhz());
    }

    @Test
    public void draggingTheSeekBarTunesWhereItStops() throws Exception {
        open(true);
        powerItem();

        SeekBar bar = activity.findViewById(R.id.SeekBar);
        // x is where progress 1065 falls along the track inside the padding: left padding plus
        // track width times 1065/max.
        float x = bar.getPaddingLeft()
                + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 1065F / bar.getMax();
        float y = bar.getHeight() / 2F;
        long now = SystemClock.uptimeMillis();
        // The gesture presses near the left end, moves to x and lifts there; the release tunes
        // 98100 kHz and the digits follow.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y, 0));
        Host.idleFor(1000);

        assertEquals(98100, tunedKhz());
        assertEquals("98.1", digits());
    }

    @Test
    public void searchAllSavesEveryStationFoundAndTunesTheFirst() throws Exception {
        open(true);
        powerItem();

        shadowOf(activity).clickMenuItem(R.id.menu_search_all);
        // Three seconds of looper time let the scan cover the whole band.
        Host.idleFor(3000);
        ArrayList<HashMap<String, Object>> found = favourites();
        // All three stations on air are saved, and the third saved entry is named new_channel. The
        // toast reports the count, and the first station found, 91.0, is tuned.
        assertEquals(3, found.size());
        assertEquals(activity.getString(R.string.new_channel), found.get(2).get("name"));
        assertEquals(activity.getString(R.string.searchall_scan_channels, 3), ShadowToast.getTextOfLatestToast());
        assertEquals("91.0", digits());
    }

    @Test
    public void searchAllAsksBeforeClearingFavouritesAndCancelStopsTheScan() throws Exception {
        open(true);
        powerItem();
        shadowOf(activity).clickMenuItem(R.id.menu_search_all);
        Host.idleFor(3000);

        // With favourites already saved, search all asks before clearing them.
        shadowOf(activity).clickMenuItem(R.id.menu_search_all);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.searchall_title), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog progress = (AlertDialog) ShadowDialog.getLatestDialog();
        // The progress dialog's positive button cancels the running scan.
        progress.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleFor(3000);

        // The list was cleared; the station sought when Cancel came is the last one saved.
        assertEquals(2, favourites().size());
        assertEquals(98100, tunedKhz());
        // The toast counts only the stations saved before the cancel, here 2.
        assertEquals(activity.getString(R.string.searchall_scan_channels, 2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void speakerItemSwitchesTheRouteWithItsTitleAndToast() throws Exception {
        open(true);
        powerItem();

        RoboMenuItem item = new RoboMenuItem(R.id.menu_speaker);
        // The same item goes in each time so the title the activity sets on it can be read back.
        // Each call toggles the adapter's speaker route and shows a matching toast.
        activity.onOptionsItemSelected(item);
        assertTrue(Host.adapter.mSpeaker);
        assertEquals(activity.getString(R.string.speaker_on), item.getTitle());
        assertEquals(activity.getString(R.string.toast_speaker_on), ShadowToast.getTextOfLatestToast());

        activity.onOptionsItemSelected(item);
        assertFalse(Host.adapter.mSpeaker);
        assertEquals(activity.getString(R.string.speaker_off), item.getTitle());
        assertEquals(activity.getString(R.string.toast_speaker_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rdsNameAndTextShowInTheScrollingLineElseTheAppName() throws Exception {
        open(true);
        powerItem();
        TextView line = activity.findViewById(R.id.auto);
        // With no RDS data for the tuned station, the line shows the app name.
        assertEquals(activity.getString(R.string.app_name), line.getText().toString());

        click(R.id.ImageButtonNext);
        click(R.id.ImageButtonNext);
        // Two nexts reach 98.1, whose RDS name and text are joined with two spaces.
        assertEquals("Radio1  News at ten", line.getText().toString());
    }

    /** A long RDS text scrolls 4 px a frame; two frames drawn by the screen leave one redraw pending, not two. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aLongRdsTextScrollsWithOneRedrawPending() throws Exception {
        open(true);
        // Putting 91.0 again with RDS data gives the first station after 87.5 a text long enough
        // to scroll.
        Host.adapter.putStation(91.0F, "Radio2", "Traffic and weather for the whole region, then the evening news");
        powerItem();
        click(R.id.ImageButtonNext);
        View line = activity.findViewById(R.id.auto);
        // mStep, read by reflection before any drawing, is the scroll offset the two draws must
        // advance.
        float start = ReflectionHelpers.getField(line, "mStep");

        View decor = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        decor.draw(new Canvas(screen));
        assertEquals(start + 8, (float) ReflectionHelpers.getField(line, "mStep"), 0);
        int pending = 0;
        // Walks the main queue's pending messages as a linked list through the private mMessages
        // and next fields, counting those whose callback is the line's mUpdateUI runnable.
        Message m = ReflectionHelpers.getField(Looper.getMainLooper().getQueue(), "mMessages");
        for (; m != null; m = ReflectionHelpers.getField(m, "next")) {
            pending += m.getCallback() == ReflectionHelpers.getField(line, "mUpdateUI") ? 1 : 0;
        }
        assertEquals(1, pending);
    }

    @Test
    public void withoutHeadsetPowerShowsTheHeadsetDialogAndFmStaysOff() throws Exception {
        open(false);
        // Dialogs already shown are counted first, so the dialog the power press opens is picked
        // by index.
        int shownBefore = ShadowDialog.getShownDialogs().size();

        shadowOf(activity).clickMenuItem(R.id.power);
        Host.idleFor(1000);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getShownDialogs().get(shownBefore);
        assertEquals(activity.getString(R.string.alert_dialog_headset_out), shadowOf(dialog).getTitle().toString());
        // Neither the adapter nor the page turns on without a headset.
        assertFalse(Host.adapter.isPowerUp() || activity.getFmIsOn());
    }

    @Test
    public void unpluggingTheHeadsetTurnsFmOff() throws Exception {
        open(true);
        powerItem();

        // The unplug arrives as a sticky headset broadcast with state 0; FM goes off and the
        // digits hide.
        Host.headset(false);
        Host.idleFor(1000);
        assertFalse(Host.adapter.isPowerUp() || activity.getFmIsOn());
        assertFalse(shown(R.id.ImageViewSec));
    }

    @Test
    public void losingAudioFocusTurnsFmOffAndACallGivesFocusUp() throws Exception {
        open(true);
        powerItem();
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one passed in the last audio focus request, made when FM turned on.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;

        // A lasting loss of focus turns FM off as the power item would.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.idleFor(1000);
        assertFalse(Host.adapter.isPowerUp() || activity.getFmIsOn());
        assertFalse(shown(R.id.ImageViewSec));

        TelephonyManager phone = (TelephonyManager) Host.service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // A ringing call makes the service abandon focus with that same listener.
        assertSame(listener, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }

    @Test
    public void aRingingCallEndsTheRecordingAndIdleLeavesTheInCallState() throws Exception {
        // External storage is mounted with RecordingTest.ROOM free blocks before the page opens,
        // so recording can start.
        Host.storage(RecordingTest.ROOM);
        open(true);
        powerItem();
        RecordingTest.record(activity);
        File file = RecordingTest.recordings()[0];

        TelephonyManager phone = (TelephonyManager) Host.service.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.idleFor(1000);
        assertFalse(activity.getFMIsRecording());
        // The ring stops recording with the toste_two toast, and the file is already indexed by
        // its path in the media provider's audio table.
        assertEquals(activity.getString(R.string.toste_two), ShadowToast.getTextOfLatestToast());
        try (Cursor row = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Media.DATA + "=?", new String[] { file.getAbsolutePath() }, null)) {
            assertEquals(1, row.getCount());
        }

        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        Host.idleFor(1000);
        // After the call ends, the service's resume flag is clear and FM still responds: + moves
        // 87500 to 87600 kHz.
        assertFalse((Boolean) ReflectionHelpers.getField(Host.service, "mIsFMResumeAfterCall"));
        click(R.id.ImageButtonAdd);
        assertEquals(87600, tunedKhz());
    }

    @Test
    public void turningFmOffDropsTheSpeakerChoice() throws Exception {
        open(true);
        powerItem();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_speaker));
        assertTrue(Host.adapter.mSpeaker);

        // FM goes off and then on again; the explicit 850 ms sleep is needed because powerItem
        // waits only before an off press.
        powerItem();
        Thread.sleep(850);
        powerItem();
        assertFalse(Host.adapter.mSpeaker);
        // onPrepareOptionsMenu refreshes the speaker title from the current state, which reads
        // speaker_off again.
        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertEquals(activity.getString(R.string.speaker_off), menu.findItem(R.id.menu_speaker).getTitle());
    }

    /** Favourites from the action bar list and back: the radio page's views are rebuilt. */
    private void toFavouritesAndBack() {
        // Selecting the favourites item replaces the radio fragment, and going back creates it
        // anew with fresh views.
        activity.getActionBar().setSelectedNavigationItem(1);
        Host.idle();
        activity.getActionBar().setSelectedNavigationItem(0);
        Host.idle();
    }

    @Test
    public void theRadioPageRebuiltWhileFmIsOnHidesUnmuteAndKeepsTheBandEdges() throws Exception {
        open(true);
        Host.adapter.putStation(108.0F, null, null);
        powerItem();

        toFavouritesAndBack();
        // The rebuilt page hides its stop button and takes the band-edge state from the tuned
        // frequency: minus is off at 87.5, and plus is off at 108.0.
        assertFalse(shown(R.id.ImageButtonStop));
        assertFalse(activity.findViewById(R.id.ImageButtonDecrease).isEnabled());

        click(R.id.ImageButtonPre);
        toFavouritesAndBack();
        assertFalse(activity.findViewById(R.id.ImageButtonAdd).isEnabled());
        assertTrue(activity.findViewById(R.id.ImageButtonDecrease).isEnabled());
    }

    @Test
    public void anFmMessageWithoutItsBundleIsIgnored() throws Exception {
        open(true);
        powerItem();
        // A broadcast of the FM message action with no extras must leave FM on and the adapter
        // powered.
        Host.app().sendBroadcast(new Intent("com.melrolia.fmmessage"));
        Host.idleFor(1000);
        assertTrue(Host.adapter.isPowerUp() && activity.getFmIsOn());
    }

    @Test
    public void aClosedPageNoLongerHearsFromTheService() {
        Host.headset(true);
        Host.bindServices();
        ActivityController<FMRadioActivity> page = Host.launch();
        // mCallbacks is set while a page is open and cleared once it is destroyed.
        assertNotNull(ReflectionHelpers.getField(Host.service, "mCallbacks"));
        page.pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(Host.service, "mCallbacks"));
    }

    @Test
    public void destroyedAfterItsLastClientTheServiceUnbindsTheAdapter() {
        Host.headset(true);
        Host.bindServices();
        Intent intent = new Intent().setClass(Host.app(), FMRadioService.class);
        // onUnbind and onDestroy are called directly, in the order the system uses after the last
        // client leaves; exactly one service connection ends up unbound.
        Host.service.onUnbind(intent);
        Host.service.onDestroy();
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }
}
