/*
 * Presses the buttons of FMRadioService's foreground notification and checks the effect on the
 * service and the adapter. setUp turns FM on through the service's own binder with no activity
 * open. It then inflates the notification's RemoteViews, so each button click fires its pending
 * intent as the status bar would. Three stations are on air so next and previous have neighbours
 * to seek to.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private View mBar;

    /** FM on, and the status bar showing the service's notification. */
    @Before
    public void setUp() throws Exception {
        Host.headset(true);
        Host.bindServices();
        Host.adapter.putStation(90.0F, null, null);
        Host.adapter.putStation(98.1F, null, null);
        Host.adapter.putStation(101.7F, null, null);
        // Calls fmOn through the AIDL interface over the service's binder, the path a bound client
        // would use.
        IFMRadioService.Stub.asInterface(Host.service.onBind(new Intent())).fmOn();
        Host.idle();
        // Applying the RemoteViews into a throwaway FrameLayout gives real views whose clicks send
        // the pending intents.
        mBar = shadowOf(Host.service).getLastForegroundNotification().contentView
                .apply(Host.app(), new FrameLayout(Host.app()));
    }

    private void click(int id) {
        mBar.findViewById(id).performClick();
        Host.idle();
    }

    @Test
    public void previousAndNextSeekIgnoringQuickClicks() throws Exception {
        // the service times clicks by the wall clock
        click(R.id.next);
        // The first next seeks to 90.0 MHz. A second click straight after is ignored, while one a
        // second later reaches 98100.
        assertEquals(90000, Host.service.getTunedFrequency());
        click(R.id.next);
        assertEquals(90000, Host.service.getTunedFrequency());
        Thread.sleep(1000);
        click(R.id.next);
        assertEquals(98100, Host.service.getTunedFrequency());
        click(R.id.previous);
        assertEquals(98100, Host.service.getTunedFrequency());
        Thread.sleep(1000);
        click(R.id.previous);
        assertEquals(90000, Host.service.getTunedFrequency());
    }

    @Test
    public void playStopMutesAndUnmutes() {
        // The play button toggles mute on both the service and the adapter.
        click(R.id.play);
        assertTrue(Host.adapter.mMute);
        assertTrue(Host.service.isMuted());
        click(R.id.play);
        assertFalse(Host.adapter.mMute);
        assertFalse(Host.service.isMuted());
    }

    @Test
    public void cancelTurnsFmOffAndStopsTheService() {
        click(R.id.cancel);
        assertFalse(Host.adapter.isPowerUp());
        assertFalse(Host.service.isFmOn());
        // A null receiver returns the last sticky intent for the action without registering
        // anything; after cancel it carries state 4.
        Intent state = Host.app().registerReceiver(null, new IntentFilter("com.melrolia.fmradio.action.fm"));
        assertEquals(4, state.getIntExtra("state", 0));
        // Cancel also stops FMRadioService itself.
        assertEquals(FMRadioService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }
}
