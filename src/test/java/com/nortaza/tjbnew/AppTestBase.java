/*
 * Gives the app's Robolectric tests a shared base. A PlatformServer is started once per class with
 * port 0 and reached at the port it reports. Before each test the app's static state is reset and
 * every server address setting is pointed at that server. Helpers then start and drive screens,
 * wait on the main looper for toasts, started activities or any condition, and talk to the server
 * over HTTP directly, for example to register and sign in an account.
 */
package com.nortaza.tjbnew;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.messagequeue.MessageManager;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.DialogUtil;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;

import stub.platform.PlatformServer;

/**
 * Shared set-up: one stand-in platform server on 127.0.0.1 for the test class, the app's settings
 * pointing at it (as a run writes them before the first screen), and the app's static state reset.
 */
public abstract class AppTestBase {

    protected static PlatformServer server;
    protected static String base;

    @BeforeClass
    public static void startServer() {
        server = PlatformServer.start(0);
        // Every URL the helpers and configure build begins with this base.
        base = "http://127.0.0.1:" + server.port();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void pointAppAtServer() throws Exception {
        // These private static fields have no reset method, so they are cleared by reflection;
        // statics outlive a single test in the same JVM.
        Field sd = ConfigTools.class.getDeclaredField("sd");
        sd.setAccessible(true);
        sd.set(null, null);
        Field activities = TjbApp.class.getDeclaredField("ACTIVITIES");
        activities.setAccessible(true);
        ((List<?>) activities.get(null)).clear();
        MessageManager.getClientList().clear();
        Field loadDialog = DialogUtil.class.getDeclaredField("loadDialog");
        loadDialog.setAccessible(true);
        loadDialog.set(null, null);
        // Token, user and car values go back to empty and updata_dialog to 0, so no sign-in
        // carries over from the previous test.
        Constants.token_string = "";
        Constants.username = "";
        Constants.CAR_ID = "";
        Constants.CAR_NUM = "";
        Constants.updata_dialog = 0;
        // getSharedPreferences runs before configure, which writes through
        // ConfigTools.setConfigValue.
        ConfigTools.getSharedPreferences(RuntimeEnvironment.getApplication());
        configure(base);
        // InitURL is called last, after the server settings are written.
        Constants.InitURL();
    }

    /** Writes the settings that point the app at the platform server at url (README lists them). */
    public static void configure(String url) {
        // Each key gets base plus the path and query prefix the app appends its data to; the two
        // e-mail keys share one path.
        ConfigTools.setConfigValue("NEW_SERVER_URI", url + "/DomainHandle.ashx?data=");
        ConfigTools.setConfigValue("NEW_SERVER_URI2", url + "/ServerCmdHandle.ashx?data=");
        ConfigTools.setConfigValue("VERSION_URI", url + "/version/");
        ConfigTools.setConfigValue("SMS_CODE_URI", url + "/api/send?");
        ConfigTools.setConfigValue("EMAIL_CODE_URI", url + "/api/sendEmail?");
        ConfigTools.setConfigValue("REGISTER_EMAIL_URI", url + "/api/sendEmail?");
    }

    /** Runs the main looper until the condition holds (Volley answers arrive there), at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The condition is tested before the clock, so one that already holds returns at once;
        // otherwise the deadline is 20,000 ms from the start.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // idle runs every task queued on the main looper, where Volley delivers answers and
            // posted Runnables run; the 10 ms sleep lets worker threads progress between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits for the toast with that text. */
    public static void waitForToast(final int resId) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // showedToast matches any toast shown so far, not only the latest, so an earlier
                // toast with that text also satisfies it.
                return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(resId));
            }
        });
    }

    /** Waits for the next activity that activity starts. */
    public static Intent waitForStarted(final Activity activity) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is reported once; the array carries it out of the anonymous class.
                started[0] = shadowOf(activity).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    public static <T extends Activity> T start(Class<T> type) {
        // setup drives the activity through create, start, post-create, resume and visible, so its
        // views exist on return.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Posts a platform call as the app does and returns the answer. */
    public static JSONObject call(String json) throws Exception {
        // Posts the JSON as the raw request body to DomainHandle with an empty data parameter and
        // parses the whole answer as one JSON object.
        HttpURLConnection c = (HttpURLConnection) new URL(base + "/DomainHandle.ashx?data=").openConnection();
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(c.getInputStream()));
    }

    public static String get(String path) throws Exception {
        return read(new URL(base + path).openStream());
    }

    private static String read(InputStream in) throws Exception {
        try (InputStream is = in) {
            // readAllBytes needs Java 9 or later on the test JVM.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Registers an account (phone user name, with the SMS code the gateway issues). */
    public static void createAccount(String user, String password) throws Exception {
        // The code issued by the send endpoint for this user is read from mes_code and put
        // straight into the register call; user and password are spliced into the JSON unescaped,
        // so they must hold no quotes or backslashes.
        String code = new JSONObject(get("/api/send?phone=" + user + "&platform=1")).getString("mes_code");
        call("{\"func\":\"register\",\"data\":[{\"userName\":\"" + user + "\",\"password\":\"" + password
                + "\",\"sms_code\":\"" + code + "\"}]}");
    }

    /** Signs in as the app does after a login: token, user name and password stored. */
    public static String signIn(String user, String password) throws Exception {
        // getString throws when the answer has no token, so a failed login ends the test here.
        String token = call("{\"func\":\"user_login\",\"user_name\":\"" + user + "\",\"password\":\""
                + password + "\"}").getString("token");
        // Token and user go to both Constants and the stored settings; the password only to the
        // settings.
        Constants.token_string = token;
        Constants.username = user;
        ConfigTools.setConfigValue("token", token);
        ConfigTools.setConfigValue("username", user);
        ConfigTools.setConfigValue("password", password);
        return token;
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    /**
     * performClick runs the view's click listener at once, e.g. PersonalCompanyActivity's back
     * arrow finishes that screen.
     */
    public static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    /** The text of the latest toast. */
    public static String lastToast() {
        // Returns null when no toast has been shown yet.
        return ShadowToast.getLatestToast() == null ? null : ShadowToast.getTextOfLatestToast();
    }
}
