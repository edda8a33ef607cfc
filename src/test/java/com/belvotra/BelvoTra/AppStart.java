package com.belvotra.BelvoTra;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the host's part, as Android would play it. It starts the backend stand-in, launches
 * the launcher activity (LoadingActivity, or the one that -Dstart.activity names), follows the
 * screens it opens and prints the texts of the screen it reaches. Run: see README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppDriver.startDevice();
        String name = System.getProperty("start.activity", "LoadingActivity");
        Activity screen = AppDriver.launch(AppDriver.launcherIntent(name));
        long settle = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < settle) {
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                screen = AppDriver.launch(next);
                settle = System.currentTimeMillis() + 5000;
            }
            long pause = System.currentTimeMillis() + 50;
            AppDriver.waitUntil("a moment", () -> System.currentTimeMillis() >= pause);
        }
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.println(AppDriver.screenText(screen.getWindow().getDecorView()));
    }
}
