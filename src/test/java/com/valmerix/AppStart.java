package com.valmerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.valmerix.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * Starts the app as its launcher does (README: `mvn -B test -Dtest=AppStart`): the backend stand-in,
 * then SplashActivity with the MAIN/LAUNCHER intent, following each screen it starts, and prints what
 * the screen it lands on shows. Asserts nothing; not a test of the suite (no Test suffix).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        BackendServer backend = BackendServer.start(0);
        System.setProperty("valmerix.api.url", "http://127.0.0.1:" + backend.port() + "/");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
        Activity screen = null;
        while (intent != null) {
            screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName()), intent).setup().get();
            for (int i = 0; i < 50; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        System.out.println("== " + screen.getClass().getSimpleName() + " shows:");
        System.out.println(AppTest.shownText(screen.getWindow().getDecorView()));
        backend.stop();
    }
}
