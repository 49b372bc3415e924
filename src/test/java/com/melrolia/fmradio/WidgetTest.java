/*
 * Robolectric tests of the FM radio home-screen widget. Each test places a widget through the
 * shadowed widget manager and taps its views. It then reads back what the widget shows: the
 * frequency digit images, which buttons are visible, the power and mute icons and the RDS text.
 * These are checked against the state of the stub adapter and FMRadioService reached through Host.
 * The WidgetService shadow makes updates by provider and partial updates reach the view the shadow
 * keeps per widget id, so the readers see every update. The readers use mId, so they only work
 * after place() has run.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetService.class)
public class WidgetTest {

    /**
     * The host's widget service: a full update redraws a widget from the views given alone, for
     * the whole provider too, and a partial one applies its changes to the widget's views
     * (Robolectric's manager keeps only full updates by widget id).
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetService extends ShadowAppWidgetManager {
        /**
         * Sends a provider-wide update to every widget id of that provider through the per-id
         * update, so each placed widget's view is rebuilt from these views.
         */
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        /**
         * Reapplies the given views onto the view each widget already shows, so earlier state
         * stays and only these actions change it; an empty ids array changes nothing.
         */
        @Implementation
        protected void partiallyUpdateAppWidget(int[] ids, RemoteViews views) {
            for (int id : ids) {
                views.reapply(Host.app(), getViewFor(id));
            }
        }
    }

    /**
     * Robolectric's shadow of the application's widget manager; getViewFor on it gives the view a
     * widget currently shows.
     */
    private ShadowAppWidgetManager mWidgets;
    /**
     * Id of the widget made by place(); it stays 0 until then.
     */
    private int mId;

    @Before
    public void setUp() {
        // Every test starts with a headset plugged; the refusal test unplugs it last, so that only
        // the missing headset can refuse that tap.
        Host.headset(true);
        mWidgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // Each full update builds a fresh view rather than reapplying onto the old one, so a view
        // left over from an earlier update cannot make an assertion pass.
        mWidgets.setAlwaysRecreateViewsDuringUpdate(true);
    }

    /** The adapter and FMRadioService running, two stations on air. */
    private void services() {
        Host.bindServices();
        // The adapter stub keys stations in 10 kHz units (98.1 becomes 9810), so a seek up from
        // 87.50 stops at 98.10 and then at 101.70.
        Host.adapter.putStation(98.1F, "Radio One", null);
        Host.adapter.putStation(101.7F, "Radio Two", null);
    }

    private void place() {
        // mId keeps the new widget's id for every reader below.
        mId = mWidgets.createWidget(FMRadioWidget.class, R.layout.fm_widget);
        Host.idle();
    }

    private void click(int id) {
        mWidgets.getViewFor(mId).findViewById(id).performClick();
        // A tap's service intent takes effect only once Host.deliverStartedServices runs, as the
        // dropped-taps test shows by tapping four views before a single delivery.
        Host.deliverStartedServices();
    }

    private String digits() {
        View view = mWidgets.getViewFor(mId);
        String text = "";
        // The views are read in the order they appear on screen; hidden ones are skipped, so a
        // powered-off widget reads "" and 87.50 reads "87.50" with one of the three views before
        // the dot hidden.
        for (int id : new int[] {R.id.widget_frqNumFirest, R.id.widget_frqNumSec, R.id.widget_frqNumTh,
                R.id.widget_dot, R.id.widget_frqNumFour, R.id.widget_frqNumFive}) {
            if (view.findViewById(id).getVisibility() == View.VISIBLE) {
                // Works only if the digit drawables 0 to 9 have consecutive resource ids: a view
                // showing fm_widget_frequency_0 + 8 gives "8". The value is computed for the dot
                // too but is not used for it.
                int digit = icon(id) - R.drawable.fm_widget_frequency_0;
                text += id == R.id.widget_dot ? "." : String.valueOf(digit);
            }
        }
        return text;
    }

    private int icon(int id) {
        // The resource id the image view's drawable was created from; assertions compare it with
        // R.drawable ids.
        return shadowOf(((ImageView) mWidgets.getViewFor(mId).findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The step, seek, speaker and mute buttons shown. */
    private String shownButtons() {
        String[] names = {"pre", "decrease", "add", "next", "speaker", "mute"};
        int[] ids = {R.id.widget_pre_bt, R.id.widget_decrease_bt, R.id.widget_add_bt, R.id.widget_next_bt,
                R.id.widget_speaker_bt, R.id.widget_mute_bt};
        String shown = "";
        for (int i = 0; i < ids.length; i++) {
            // Each visible button adds its name and a space, in the order of the arrays, so all
            // six read "pre decrease add next speaker mute " and none read "".
            shown += mWidgets.getViewFor(mId).findViewById(ids[i]).getVisibility() == View.VISIBLE ? names[i] + " " : "";
        }
        return shown;
    }

    private String rds() {
        return ((TextView) mWidgets.getViewFor(mId).findViewById(R.id.widget_rds_textview)).getText().toString();
    }

    @Test
    public void placedWhileFmPlaysItShowsTheStation() throws Exception {
        services();
        // The service is bound and driven through its AIDL interface before any widget exists, so
        // the widget must show the station already playing when it is placed.
        IFMRadioService radio = IFMRadioService.Stub.asInterface(Host.service.onBind(new Intent()));
        radio.fmOn();
        Host.idle();
        // 9810 is in 10 kHz units, which the widget shows as "98.10".
        radio.tune(9810);
        Host.idle();

        place();
        assertEquals("98.10", digits());
        assertEquals("pre decrease add next speaker mute ", shownButtons());
        assertEquals(R.drawable.fm_button_power_selected, icon(R.id.widget_power_bt));
    }

    @Test
    public void placedWhileTheServiceIsNotRunningPowerPlaysTheRadioAndSeekButtonsFollow() {
        place();
        assertEquals("", digits());
        assertEquals(View.VISIBLE, mWidgets.getViewFor(mId).findViewById(R.id.widget_power_bt).getVisibility());
        // With no service running, only the power button is shown.
        assertEquals("", shownButtons());

        services(); // the system starts FMRadioService for the tap
        click(R.id.widget_power_bt);
        Host.idleFor(1000);
        assertTrue(Host.adapter.isPowerUp());
        assertEquals(R.drawable.fm_button_power_selected, icon(R.id.widget_power_bt));
        // Powered up with no station tuned, the widget shows 87.50.
        assertEquals("87.50", digits());
        assertEquals("pre decrease add next speaker mute ", shownButtons());

        // A seek up from 87.50 lands on the next station on air with its RDS name; from 101.70 a
        // seek down goes back to 98.10.
        click(R.id.widget_next_bt);
        assertEquals("98.10", digits());
        assertEquals("Radio One", rds());
        click(R.id.widget_next_bt);
        assertEquals("101.70", digits());
        assertEquals("Radio Two", rds());
        click(R.id.widget_pre_bt);
        assertEquals("98.10", digits());

        click(R.id.widget_power_bt);
        assertFalse(Host.adapter.isPowerUp());
        assertEquals(R.drawable.fm_button_power, icon(R.id.widget_power_bt));
        // Power off switches the icon back and hides every digit.
        assertEquals("", digits());
    }

    @Test
    public void stepMuteAndSpeakerButtons() {
        services();
        place();
        click(R.id.widget_power_bt);
        Host.idleFor(1000);

        // By default a step is 0.1 MHz: 87.50 becomes 87.60 and back.
        click(R.id.widget_add_bt);
        assertEquals("87.60", digits());
        click(R.id.widget_decrease_bt);
        assertEquals("87.50", digits());
        // with exact multiple ticked in the settings, a step is 0.05 MHz
        PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ((CheckBoxPreference) settings.findPreference("exactmultiple_key")).setChecked(true);
        click(R.id.widget_add_bt);
        // Read from the service in kHz rather than from the digits: 87.50 + 0.05 MHz gives 87550.
        assertEquals(87550, Host.service.getTunedFrequency());

        click(R.id.widget_mute_bt);
        // Mute sets the adapter's flag and shows the stop image; a second tap clears it and shows
        // play.
        assertTrue(Host.adapter.mMute);
        assertEquals(R.drawable.fm_widget_button_stop, icon(R.id.widget_mute_bt));
        click(R.id.widget_mute_bt);
        assertFalse(Host.adapter.mMute);
        assertEquals(R.drawable.fm_widget_button_play, icon(R.id.widget_mute_bt));

        click(R.id.widget_speaker_bt);
        assertTrue(Host.adapter.mSpeaker);
        assertEquals(R.drawable.speaker, icon(R.id.widget_speaker_bt));
    }

    @Test
    public void tapsReachingTheServiceBeforeItIsBoundToTheAdapterAreDropped() {
        services();
        place();
        click(R.id.widget_power_bt);
        Host.idleFor(1000);

        // the process was gone: the system creates the service anew and hands it the taps before
        // its binding to the adapter is made
        Host.service = Robolectric.buildService(FMRadioService.class).get();
        // buildService().get() does not run onCreate, so it is called by hand to stand for the
        // system creating the service.
        Host.service.onCreate();
        for (int id : new int[] {R.id.widget_next_bt, R.id.widget_add_bt, R.id.widget_mute_bt, R.id.widget_speaker_bt}) {
            mWidgets.getViewFor(mId).findViewById(id).performClick();
        }
        // None of the four taps may act: the frequency stays at 87500 kHz. A tap made once the
        // service is bound seeks to 98.10 as before.
        Host.deliverStartedServices();
        assertEquals(87500, Host.service.getTunedFrequency());
        click(R.id.widget_next_bt);
        assertEquals("98.10", digits());
    }

    @Test
    public void powerIsRefusedInAirplaneModeDuringACallOrWithoutHeadset() {
        services();
        place();
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        click(R.id.widget_power_bt);
        assertRefused(R.string.airplane_mode);
        // Each refusing condition is cleared before the next one is set, so every tap is refused
        // for exactly one reason and matching toast.
        Settings.System.putInt(Host.app().getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);

        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        click(R.id.widget_power_bt);
        assertRefused(R.string.toast_has_phonecall);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);

        Host.headset(false);
        click(R.id.widget_power_bt);
        assertRefused(R.string.need_headset_note);
    }

    private void assertRefused(int toast) {
        Host.idleFor(1000);
        assertFalse(Host.adapter.isPowerUp());
        assertEquals(Host.app().getString(toast), ShadowToast.getTextOfLatestToast());
        // registerReceiver with a null receiver returns the last sticky broadcast for the action;
        // if there is none, the null result fails the test.
        Intent state = Host.app().registerReceiver(null, new IntentFilter("com.melrolia.fmradio.action.fm"));
        // The sticky state must be 4 after a refusal; 0 stands in when the extra is missing.
        assertEquals(4, state.getIntExtra("state", 0));
    }
}
