package jp.gr.java_conf.hanitaro.tide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (README): does the host's part only. It starts MainActivity from the
 * manifest's launcher intent, or from the link in -Dlink=tidenavi://ID, follows the activity it
 * starts (MainActivity is paused and stopped behind it and restarted when it closes), accepts the
 * privacy screen, draws the tide screen into target/tide-screen.png and prints the texts it shows.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String link = System.getProperty("link");
        Intent launch = link == null
                ? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jp.gr.java_conf.hanitaro.tide")
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent request = shadowOf(main.get()).getNextStartedActivity();
        Activity screen = cover(main, request);
        if (screen instanceof PrivacyActivity) {
            System.out.println("privacy screen: Accept");
            screen.findViewById(R.id.acceptButton).performClick();
            screenClosed(main, request, screen);
            screen = cover(main, shadowOf(main.get()).getNextStartedActivity());
        }
        View decor = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // The first draw makes the TideView put its graph in; the second draws the graph.
        decor.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idle();
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/tide-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(screen.getClass().getSimpleName() + " (saved target/tide-screen.png):");
        printTexts(decor);
    }

    /**
     * Starts the screen MainActivity asked for, pausing and stopping MainActivity behind it as
     * Android does, and prints each screen MainActivity started.
     */
    private static Activity cover(ActivityController<MainActivity> main, Intent intent) {
        main.pause().stop();
        Activity screen = start(intent);
        for (Intent more; (more = shadowOf(main.get()).getNextStartedActivity()) != null; ) {
            screen = start(more);
        }
        return screen;
    }

    /** The screen closed: like Android, restarts MainActivity, hands it the result, resumes it. */
    static void screenClosed(ActivityController<MainActivity> main, Intent request, Activity screen) {
        main.restart();
        shadowOf(main.get()).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        main.resume();
    }

    private static Activity start(Intent intent) {
        System.out.println("started " + intent.getComponent().getShortClassName() + " " + intent.getExtras());
        return Robolectric.buildActivity(forName(intent), intent).setup().visible().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> forName(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
