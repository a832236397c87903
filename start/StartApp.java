/*
 * The start (see README): starts the backend stand-in on a loopback port, points the app at it,
 * creates the real application from the manifest and launches the launcher activity under
 * Robolectric, following the screen it opens. It prints the texts the screen shows and saves a
 * screenshot PNG when native graphics draw here. Run with:
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Its name matches none of surefire's test patterns, so the tests never run it.
 */
package mellevel.reward.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendStub;
import mellevel.reward.app.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("[start] backend stand-in at " + BackendStub.start());
        // setup() takes the launcher through create, start and resume and makes it visible, so its
        // first layout is done.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Only one step is followed: if the opened activity starts yet another, that one is not
        // built.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            Class<? extends Activity> opened = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Passing the same intent gives the opened activity its extras.
            activity = Robolectric.buildActivity(opened, next).setup().get();
        }
        // About a second of 50 idle passes with 20 ms sleeps, so backend replies arriving on other
        // threads can be posted to and run on the main looper before the texts are read.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("[start] " + activity.getClass().getSimpleName() + " shows:");
        printTexts(root);
        try {
            // A view never laid out has width or height 0, and createBitmap then throws
            // IllegalArgumentException, which the catch below reports as no screenshot.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-screen.png").getAbsoluteFile();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[start] screenshot: " + png);
        } catch (Throwable e) {
            System.out.println("[start] no screenshot: native graphics do not draw here (" + e + ")");
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped with all its children; the rest are printed depth
        // first, in child order.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
