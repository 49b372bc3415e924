/*
 * Robolectric tests of the settings screen and of how each setting reaches the radio. Before each
 * test, FM is powered on with one station at 87.5 that carries "ONE" and "Hits". open starts
 * SettingsActivity from the intent the radio page sent for result and pauses the page, click taps
 * a preference by key, and close goes Up and resumes the page. open and close are meant to be used
 * as a pair so the page's pause and resume match a real hand-off. Assertions read the page's
 * views, the adapter's flags, the service's static frequency and the default shared preferences.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;


@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so tests can pause, resume, stop and relaunch the radio page around the settings.
     */
    private ActivityController<FMRadioActivity> mRadio;

    @Before
    public void turnOn() {
        Host.headset(true);
        Host.bindServices();
        // The station is stored before launch so that the page shows its name and text once FM is
        // on.
        Host.adapter.putStation(87.5f, "ONE", "Hits");
        mRadio = Host.launch();
        mRadio.get().onOptionsItemSelected(new RoboMenuItem(R.id.power));
        Host.idle();
    }

    /** Opens the settings from the radio page's menu; the page goes to the background. */
    private SettingsActivity open() {
        mRadio.get().onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        ShadowActivity.IntentForResult started = shadowOf(mRadio.get()).getNextStartedActivityForResult();
        // Request code 8 shows the settings were started for result.
        assertEquals(8, started.requestCode);
        // Paused after the start so the radio page is in the background while the settings are
        // open.
        mRadio.pause();
        return Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
    }

    /** Taps the preference's row. */
    private static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by key, not by position; every matching row is clicked, and nothing happens
            // when no key matches.
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        Host.idle();
    }

    /** Up closes the settings and the radio page comes back. */
    private void close(SettingsActivity settings) {
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(settings.isFinishing());
        mRadio.resume();
        // Lets delayed work queued by the resume run for a second of looper time before the page
        // is checked.
        Host.idleFor(1000);
    }

    /** Opens the settings, taps the preference and goes back Up. */
    private void toggle(String key) {
        SettingsActivity settings = open();
        click(settings, key);
        close(settings);
    }

    @Test
    public void stationInfoOffHidesTheRdsText() {
        TextView rds = (TextView) mRadio.get().findViewById(R.id.auto);
        // Station name and text are joined by two spaces.
        assertEquals("ONE  Hits", rds.getText().toString());
        toggle("stationInfo_key");
        // With station info off, the app name takes the place of the RDS text.
        assertEquals(mRadio.get().getString(R.string.app_name), rds.getText().toString());
        toggle("stationInfo_key");
        assertEquals("ONE  Hits", rds.getText().toString());
    }

    @Test
    public void afReachesTheAdapterOnlyWhenSwitchedOn() {
        // The page is closed and relaunched while FM stays on; AF must stay off through opening
        // the settings and turn on only with the tap.
        mRadio.pause().stop();
        mRadio = Host.launch(); // the page reopened while FM is on, AF off
        assertFalse(Host.adapter.mAF);
        SettingsActivity settings = open();
        assertFalse(Host.adapter.mAF);
        click(settings, "AF_key");
        assertTrue(Host.adapter.mAF);
    }

    @Test
    public void stereoOffSetsMono() {
        SettingsActivity settings = open();
        click(settings, "stereo_key");
        // The first tap clears the adapter's mono flag and the second sets it again.
        assertFalse(Host.adapter.mMono);
        click(settings, "stereo_key");
        assertTrue(Host.adapter.mMono);
    }

    @Test
    public void exactMultipleStepsByHalfATenth() throws InterruptedException {
        // With the exact-multiple setting on, each step is 5 units instead of 10, so 8750 goes to
        // 8755 (87.50 MHz to 87.55 MHz).
        toggle("exactmultiple_key");
        int before = FMRadioService.mCurrentFre;
        Thread.sleep(550); // + is refused within 500 ms (wall clock) of the power press
        mRadio.get().findViewById(R.id.ImageButtonAdd).performClick();
        Host.idle();
        assertEquals(before + 5, FMRadioService.mCurrentFre);
        // the widget's + button, as the system delivers its intent to the service
        Host.service.onStartCommand(new Intent(FMRadioService.WIDGET_ADD_ACTION), 0, 1);
        Host.idle();
        // The tuned frequency is ten times mCurrentFre's unit; after two steps of 5 it must be
        // before + 10.
        assertEquals(before + 10, Host.service.getTunedFrequency() / 10);
    }

    private static String saveShareMessage(SettingsActivity settings, String message) {
        click(settings, "sharemsg_key");
        // The first dialog's positive button leads on to the edit dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        AlertDialog set = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = (EditText) set.findViewById(R.id.sharemsg_edit);
        // The text shown before editing is returned, to check what the field was prefilled with.
        String shown = edit.getText().toString();
        edit.setText(message);
        set.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        return shown;
    }

    @Test
    public void shareMessageGetsTheFrequencyMarkAndMayBeEmptied() {
        SettingsActivity settings = open();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Host.app());
        // The default is share_info with "[cf]" added; saving "Tuned to " stores "Tuned to[cf]",
        // with the trailing space dropped and the mark appended.
        assertEquals(Host.app().getString(R.string.share_info) + "[cf]", saveShareMessage(settings, "Tuned to "));
        assertEquals("Tuned to[cf]", pref.getString("ShareMassge", null));
        // A mark already present, in any letter case, is kept as written and no second one is
        // added.
        saveShareMessage(settings, "At [CF] now");
        assertEquals("At [CF] now", pref.getString("ShareMassge", null));
        // An empty message is stored empty, with no mark added.
        assertEquals("At [CF] now", saveShareMessage(settings, ""));
        assertEquals("", pref.getString("ShareMassge", null));
    }
}
