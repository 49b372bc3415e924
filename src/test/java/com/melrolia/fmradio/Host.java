/*
 * Provides, under Robolectric, what the device would give the app. It creates FMAdapterService and
 * FMRadioService and registers each one's binder for the intent the app binds with. It also plugs
 * a headset in or out, steps the main looper's clock and mounts external storage with the media
 * provider. Its static fields hold the two services across a test's steps, so tests call headset
 * and bindServices before launch, and read adapter and service only after bindServices. Each step
 * that posts work ends by idling the main looper.
 */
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
    /**
     * Replaced by each bindServices call, and null until the first one.
     */
    static FMAdapterService adapter;
    static FMRadioService service;

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the adapter stand-in and FMRadioService, each bound for its intent. The adapter holds
     * the signature permission that FMRadioService asks of its messages.
     */
    static void bindServices() {
        Application app = app();
        shadowOf(app).grantPermissions("com.melrolia.fmradio.permission.FM_MESSAGE");
        adapter = Robolectric.setupService(FMAdapterService.class);
        // The package is set on the intent, so only a bindService call with an equal intent (same
        // action and package) receives the adapter's binder.
        Intent adapterIntent = new Intent(FMAdapterService.ACTION).setPackage("com.melrolia.fmadapterservice");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(adapterIntent,
                new ComponentName("com.melrolia.fmadapterservice", FMAdapterService.class.getName()),
                adapter.onBind(adapterIntent));
        service = Robolectric.setupService(FMRadioService.class);
        // Explicit intent for FMRadioService. The page's bind with the same class gets this
        // instance's binder, so tests and the page share one service object.
        Intent serviceIntent = new Intent().setClass(app, FMRadioService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(serviceIntent,
                new ComponentName(app, FMRadioService.class), service.onBind(serviceIntent));
        idle();
    }

    /** Plugs a wired headset in or out: the audio manager's state and the sticky broadcast. */
    static void headset(boolean plugged) {
        Application app = app();
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(plugged);
        // Sticky, so a receiver registered later, such as at launch, still gets the last plug
        // state: extra state 1 for plugged, 0 for unplugged.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", plugged ? 1 : 0));
        idle();
    }

    /** Opens FMRadioActivity as the launcher does. */
    static ActivityController<FMRadioActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app(), FMRadioActivity.class);
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<FMRadioActivity> controller = Robolectric.buildActivity(FMRadioActivity.class, intent).setup();
        idle();
        return controller;
    }

    static void idle() {
        // Runs everything already due on the paused main looper without moving its clock.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Delivers the intents the app started FMRadioService with, as the system does, then idles. */
    static void deliverStartedServices() {
        Intent intent;
        // Robolectric only records started services. This hands each FMRadioService intent to
        // onStartCommand with start ids 1, 2 and so on, and drops intents for other components.
        int startId = 1;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(FMRadioService.class.getName())) {
                service.onStartCommand(intent, 0, startId++);
            }
        }
        idle();
    }

    /** Lets the given time pass, running what falls due on the main looper. */
    static void idleFor(long millis) {
        // Advances the looper clock by millis and runs delayed messages that fall due, such as the
        // 1000 ms the tests allow after a click.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    /** External storage mounted with freeBlocks blocks (4 KB) free, and the media provider's audio table. */
    static void storage(int freeBlocks) {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // Total, free and available blocks are all set to freeBlocks.
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(),
                freeBlocks, freeBlocks, freeBlocks);
        // Registered under the "media" authority so MediaStore queries reach it.
        Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
    }

    /**
     * Lets time pass on the main looper, 100 ms a step, until the condition holds (at most 10 s):
     * the app's own threads (FM turn-on) run meanwhile.
     */
    static void runUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Each step sleeps 20 ms of real time for background threads, then advances 100 ms of
        // looper time; 100 steps cap this at 10 s. It returns quietly if the condition never
        // holds, so callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
    }
}
