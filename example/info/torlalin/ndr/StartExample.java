package info.torlalin.ndr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start under Robolectric, its host: sends the manifest's launcher intent, waits for the
 * lists from the server and prints the titles that the screen shows. README's start command runs
 * it with the stub server up.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start, launcher).setup().get();
        for (int i = 0; i < 200 && app.movies == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ListView list = activity.findViewById(R.id.mListView);
        System.out.println("The list shows " + list.getCount() + " films:");
        for (int i = 0; i < list.getCount(); i++)
            System.out.println((i + 1) + ". " + list.getItemAtPosition(i));
    }
}
