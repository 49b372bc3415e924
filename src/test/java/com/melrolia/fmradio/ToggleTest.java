/*
 * Broadcast commands are sent to ToggleControlReceiver and waited on until they finish. setUp
 * plugs in a headset, binds services and stores two stations. send broadcasts an intent, idles the
 * main looper and delivers any services it started, so the command is complete before checks run.
 * FM state is read back from a sticky broadcast, and factory-test commands answer on a callback
 * broadcast that one test records.
 */
package com.melrolia.fmradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system UI's FM toggle and the factory test tool, both through ToggleControlReceiver. */
@RunWith(RobolectricTestRunner.class)
public class ToggleTest {

    @Before
    public void setUp() {
        Host.headset(true);
        Host.bindServices();
        Host.adapter.putStation(98.1F, null, null);
        Host.adapter.putStation(101.7F, null, null);
    }

    private void send(Intent intent) {
        Host.app().sendBroadcast(intent);
        Host.idle();
        // Started services are delivered so that their command handling runs before the test
        // checks state.
        Host.deliverStartedServices();
    }

    private void toggle(String command) {
        send(new Intent("com.melrolia.systemui.action.toggle").putExtra("cmd_fm", command));
    }

    private Intent state() {
        // A null receiver returns the current sticky intent for the action, or null, without
        // registering anything.
        return Host.app().registerReceiver(null, new IntentFilter("com.melrolia.fmradio.action.fm"));
    }

    @Test
    public void toggleTurnsFmOnAndOff() {
        toggle(ToggleControlReceiver.TC_TURNONOFF_FM);
        // A second of looper time lets the power-up finish before it is checked.
        Host.idleFor(1000);
        assertTrue(Host.adapter.isPowerUp());
        // The sticky state is 3 after turning on and 4 after turning off.
        assertEquals(3, state().getIntExtra("state", 0));

        toggle(ToggleControlReceiver.TC_TURNONOFF_FM);
        assertFalse(Host.adapter.isPowerUp());
        assertEquals(4, state().getIntExtra("state", 0));
    }

    @Test
    public void statusQueryIsAnsweredWithTheStickyState() {
        // No sticky state exists before any command; the status query alone publishes state 4,
        // off.
        assertNull(state());
        toggle(ToggleControlReceiver.TC_STATUSOF_FM);
        assertEquals(4, state().getIntExtra("state", 0));
    }

    @Test
    public void factoryTestCommandsAreReported() {
        final List<String> reports = new ArrayList<String>();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The seek number is added only when present, so "Opened" and "Closed" reports
                // have none.
                String seek = intent.hasExtra("Seek_num") ? " " + intent.getIntExtra("Seek_num", 0) : "";
                reports.add(intent.getStringExtra("fqc_fm_state") + seek);
            }
        }, new IntentFilter("com.melrolia.fqc.fmradio.callback"));

        fqc("FQC_on", null);
        fqc("Tune", "9810");
        fqc("Next", null);
        fqc("Forward", null);
        fqc("FQC_off", null);
        // Opening reports 8750 and Tune goes to 9810. Next moves to the other stored station,
        // 10170, and Forward from there comes back to 9810.
        assertEquals(Arrays.asList("Opened", "Seek 8750", "Seek 9810", "Seek 10170", "Seek 9810", "Closed"), reports);
    }

    private void fqc(String command, String seekNum) {
        send(new Intent("com.melrolia.fqc.fmradio").putExtra("fqc_fm_command", command).putExtra("Seek_num", seekNum));
    }
}
