/*
 * Builds the radio page as a user first sees it with FM on and saves it as a PNG for inspection,
 * asserting nothing. It reuses Host's setup, launches FMRadioActivity, selects the power item,
 * waits until FM is on, then draws the window's decor view into a bitmap. Native graphics mode and
 * fixed screen qualifiers make the drawing real and its size repeatable.
 */
package com.melrolia.fmradio;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: the host's part (services bound, headset plugged in, stations on air), then
 * FMRadioActivity opened as the launcher does, FM turned on with the power item, and a screenshot
 * of the page saved as target/radio-page.png.
 * Run with: mvn -B test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launcher {

    @Test
    public void start() throws Exception {
        Host.headset(true);
        Host.bindServices();
        Host.adapter.putStation(87.5F, "FM 87", "Morning news");
        Host.adapter.putStation(95.3F, null, null);
        Host.adapter.putStation(101.7F, "City FM", "Traffic");
        // One second of looper time lets the services' posted work finish before the page opens.
        Host.idleFor(1000);
        FMRadioActivity activity = Host.launch().get();
        shadowOf(activity).clickMenuItem(R.id.power);
        Host.runUntil(activity::getFmIsOn);

        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must exist there;
        // PNG ignores the quality argument.
        try (FileOutputStream out = new FileOutputStream("target/radio-page.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
