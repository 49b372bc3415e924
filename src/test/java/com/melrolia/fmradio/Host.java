package com.melrolia.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.melrolia.fmadapterservice.FMAdapterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part, as a phone does it: the FM adapter app's service and FMRadioService bound for
 * the intents that name them, and a wired headset plugged in or out.
 */
final class Host {
    static FMAdapterService adapter;
    static FMRadioService service;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the adapter stand-in and FMRadioService, each bound for its intent. */
    static void bindServices() {
        Application app = app();
        adapter = Robolectric.setupService(FMAdapterService.class);
        Intent adapterIntent = new Intent(FMAdapterService.ACTION).setPackage("com.melrolia.fmadapterservice");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adapterIntent,
                new ComponentName("com.melrolia.fmadapterservice", FMAdapterService.class.getName()),
                adapter.onBind(adapterIntent));
        service = Robolectric.setupService(FMRadioService.class);
        Intent serviceIntent = new Intent().setClass(app, FMRadioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, FMRadioService.class), service.onBind(serviceIntent));
        idle();
    }

    /** Plugs a wired headset in or out: the audio manager's state and the sticky broadcast. */
    static void headset(boolean plugged) {
        Application app = app();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle();
    }

    /** Opens FMRadioActivity as the launcher does. */
    static ActivityController<FMRadioActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), FMRadioActivity.class);
        ActivityController<FMRadioActivity> controller = Robolectric.buildActivity(FMRadioActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Lets time pass on the main looper, 100 ms a step, until the condition holds (at most 10 s):
     * the app's own threads (FM turn-on) run meanwhile.
     */
    static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
