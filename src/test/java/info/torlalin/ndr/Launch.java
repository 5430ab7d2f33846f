package info.torlalin.ndr;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

/** Starts the app as the launcher does and follows it from screen to screen. */
final class Launch {
    static GlobalClass app() {
        return (GlobalClass) RuntimeEnvironment.getApplication();
    }

    static ActivityController<MainActivity> launcher;

    /** The manifest's launcher, with both lists loaded from the stub server. */
    static MainActivity start() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        launcher = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> app().movies != null);
        return launcher.get();
    }

    /** Back on the list from the screen it opened. */
    static MainActivity back() {
        return launcher.pause().stop().restart().start().resume().get();
    }

    static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The screen that from started last. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
