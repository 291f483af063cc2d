/*
 * Drives one Robolectric run as a launcher rather than a check. It optionally points the app at
 * another server and seeds saved credentials, then grants the permissions listed in
 * R.array.permissions. It builds SplashActivity and waits up to 15 s of wall-clock time for it to
 * start another activity. If one starts, it builds that activity and lets it settle for 3 s, then
 * renders whichever screen it holds to a PNG.
 */
package com.nortaza.tjbnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start command (README), not a test: launches the app's own SplashActivity in its host, with
 * the settings pointing at the stand-in platform server (its own, or -Dserver.url), follows the
 * screens it opens, prints the one it reaches and saves a screenshot to target/start-screen.png.
 * -Dstart.user and -Dstart.password: an account (created on the server if missing) saved for
 * auto-login, as after an earlier sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        String url = System.getProperty("server.url");
        if (url != null) {
            base = url.replaceAll("/$", "");
            // Without the property, base keeps whatever AppTestBase already set and configure is
            // not called again.
            configure(base);
        }
        String user = System.getProperty("start.user");
        String password = System.getProperty("start.password");
        if (user != null && password != null) {
            // A status_code of "0" counts as a successful login; any other code, such as for an
            // unknown user, leads to createAccount.
            if (!"0".equals(call("{\"func\":\"user_login\",\"user_name\":\"" + user + "\",\"password\":\""
                    + password + "\"}").getString("status_code"))) {
                createAccount(user, password);
            }
            // Written before SplashActivity is built, so the values are already in the config when
            // it starts.
            ConfigTools.setConfigValue("username", user);
            ConfigTools.setConfigValue("password", password);
            ConfigTools.setConfigValue("is_auto_login", true);
        }
        System.out.println("platform server: " + base);
        // Granting up front makes the app's permission checks report these permissions as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.permissions));

        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Each pass advances the paused main looper by 200 ms of simulated time and sleeps 20 ms
        // of real time, so work on other threads can post back. It stops at the first started
        // activity or after 15 s of real time.
        long end = System.currentTimeMillis() + 15000;
        Intent next = null;
        while (next == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(20);
            next = shadowOf(screen).getNextStartedActivity();
        }
        // If nothing was started in time, the splash screen itself is what gets captured.
        if (next != null) {
            // The class is looked up from the intent's component. The intent is passed on so the
            // new activity sees its extras.
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup().get();
            end = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < end) {
                // idle() runs only tasks that are due now and does not move the clock; the loop
                // runs for 3 s of real time.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        }
        View root = screen.getWindow().getDecorView();
        // The size comes from the laid-out decor view. At w360dp-h640dp-xhdpi (density 2) that is
        // about 720 by 1280 px.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        File out = new File("target/start-screen.png");
        try (FileOutputStream os = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // A non-empty Constants.token_string is taken to mean the app signed in.
        System.out.println("screen reached: " + screen.getClass().getSimpleName()
                + (Constants.token_string.isEmpty() ? "" : " (signed in as " + user + ")"));
        System.out.println("screenshot: " + out.getAbsolutePath());
    }
}
