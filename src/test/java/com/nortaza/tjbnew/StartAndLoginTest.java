/*
 * Covers app start, login, update offers and message dispatch under Robolectric. The splash screen
 * asks for permissions, and once they are granted it stores the language, sets the server URI and
 * opens login about three seconds later. With a saved account and auto-login it signs in by itself
 * and opens the main screen. Login tests type into the fields and check toasts, saved config and
 * started intents. Update tests set the server's latest version and follow the offer dialog
 * through DownloadService to the install intent. MessageManager tests register recording clients
 * to check delivery by client type, stopping on success and removal during dispatch.
 */
package com.nortaza.tjbnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.TextView;

import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.messagequeue.Command;
import com.nortaza.tjbnew.messagequeue.MessageClient;
import com.nortaza.tjbnew.messagequeue.MessageManager;
import com.nortaza.tjbnew.service.DownloadService;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest extends AppTestBase {

    /**
     * The account that the sign-in tests create on the server and then log in with.
     */
    private static final String USER = "13800000001";
    private static final String PASSWORD = "secret1";

    private Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void grantPermissions() {
        // Grants each permission listed in R.array.permissions, so the splash screen finds nothing
        // left to ask for.
        shadowOf(app()).grantPermissions(app().getResources().getStringArray(R.array.permissions));
    }

    @Test
    public void startAsksPermissionsThenOpensLoginAfterSplash() throws Exception {
        // The application has installed itself as the default uncaught-exception handler.
        assertSame(app(), Thread.getDefaultUncaughtExceptionHandler());
        // Cleared first so the later check proves the splash screen sets this URI after the grant.
        Constants.NEW_SERVER_URI = null;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        // Robolectric records the permission request as a started activity. It is consumed here so
        // later checks see only the splash screen's own start.
        shadowOf(splash).getNextStartedActivity(); // the system's permission screen
        assertTrue(java.util.Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));

        grantPermissions();
        splash.onRequestPermissionsResult(100, asked, grants(asked.length));
        assertEquals("EN", ConfigTools.getConfigValue("LOCALE_LANGUAGE", ""));
        assertEquals(base + "/DomainHandle.ashx?data=", Constants.NEW_SERVER_URI);
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(Intent.ACTION_LOCALE_CHANGED)));
        // Nothing is started 2900 ms after the grant, and login is started by 3100 ms, so the
        // delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(qualifiers = "zh")
    public void startWithSavedAccountSignsInWithoutAskingAgain() throws Exception {
        // The zh qualifier gives the "CN" language. Permissions are already granted, so none are
        // requested. The test waits for the token from the server, then three seconds, before the
        // main screen is started and the token is saved.
        createAccount(USER, PASSWORD);
        grantPermissions();
        ConfigTools.setConfigValue("username", USER);
        ConfigTools.setConfigValue("password", PASSWORD);
        ConfigTools.setConfigValue("is_auto_login", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNull(shadowOf(splash).getLastRequestedPermission());
        assertEquals("CN", ConfigTools.getConfigValue("LOCALE_LANGUAGE", ""));
        waitFor(() -> !Constants.token_string.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertEquals(Constants.token_string, ConfigTools.getConfigValue("token", ""));
    }

    private static int[] grants(int n) {
        // One PERMISSION_GRANTED entry per requested permission, in the same order as the request.
        int[] r = new int[n];
        java.util.Arrays.fill(r, PackageManager.PERMISSION_GRANTED);
        return r;
    }

    private LoginActivity loginWith(String user, String password) {
        // Each call builds a new login screen, so the toasts checked afterwards come from that
        // attempt only.
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.edit_username, user);
        type(login, R.id.edit_password, password);
        click(login, R.id.btn_login);
        return login;
    }

    @Test
    public void loginSignsInAndOpensMain() throws Exception {
        createAccount(USER, PASSWORD);
        LoginActivity login = loginWith(USER, PASSWORD);
        Intent main = waitForStarted(login);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(ConfigTools.getConfigValue("token", "").isEmpty());
        assertEquals(USER, ConfigTools.getConfigValue("username", ""));
        assertEquals(PASSWORD, ConfigTools.getConfigValue("password", ""));
        assertEquals(0, app().getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP); // kept out of backups
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginChecksFieldsAndReportsRefusalAndFailure() throws Exception {
        // Empty name, empty password and the five-character "12345" are each refused before any
        // server call, and no token is stored.
        loginWith("", PASSWORD);
        assertEquals(app().getString(R.string.enter_username), ShadowToast.getTextOfLatestToast());
        loginWith(USER, "");
        assertEquals(app().getString(R.string.enter_password), ShadowToast.getTextOfLatestToast());
        loginWith(USER, "12345");
        assertEquals(app().getString(R.string.register_toast_str3), ShadowToast.getTextOfLatestToast());
        assertTrue(ConfigTools.getConfigValue("token", "").isEmpty());

        loginWith(USER, "wrongpw");
        // A wrong password is refused by the server and shows Login_toast1.
        waitForToast(R.string.Login_toast1);

        // Points the app at port 1 on the local host. InitURL reloads the stored URI, the request
        // fails, Login_toast2 is shown and nothing is started.
        ConfigTools.setConfigValue("NEW_SERVER_URI", "http://127.0.0.1:1/DomainHandle.ashx?data=");
        Constants.InitURL();
        LoginActivity down = loginWith(USER, PASSWORD);
        waitForToast(R.string.Login_toast2);
        assertNull(shadowOf(down).getNextStartedActivity());
    }

    @Test
    public void loginLinksOpenTheirScreens() {
        LoginActivity login = start(LoginActivity.class);
        // Each tap starts its screen directly, so no looper idling is needed before reading the
        // started intent.
        login.findViewById(R.id.txt_register).performClick();
        assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.txt_forget).performClick();
        assertEquals(ForgetPwdActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.img_setting).performClick();
        assertEquals(UserSettingActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newerVersionOffersUpdateAndDownloadsIt() throws Exception {
        // Version 2 with notes: confirming the dialog starts DownloadService with a URL ending in
        // "_2". Running that service's command writes the package, starts a view intent for the
        // APK, clears the download flag and shows download_complete.
        server.setLatestVersion(2, "fixes;faster");
        LoginActivity login = start(LoginActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.txt_confirm).performClick();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        String url = service.getStringExtra("url");
        assertEquals(base + "/download/app.apk_2", url);

        Robolectric.buildService(DownloadService.class, service).create().startCommand(0, 1);
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File file = new File(install.getData().getPath());
        assertEquals("update package, version 2\n", new String(java.nio.file.Files.readAllBytes(file.toPath())));
        assertFalse(((TjbApp) app()).isDownload());
        assertTrue(ShadowToast.showedToast(app().getString(R.string.download_complete)));
    }

    @Test
    public void newerVersionWithoutNotesIsOfferedOnTheMainScreen() throws Exception {
        // Empty notes still produce the offer, here on the main screen, with update_title_alert as
        // its title.
        server.setLatestVersion(2, "");
        start(MainActivity.class);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.update_title_alert),
                ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        dialog.findViewById(R.id.txt_confirm).performClick();
        assertEquals(base + "/download/app.apk_2", shadowOf(app()).getNextStartedService().getStringExtra("url"));
    }

    @Test
    public void sameOrNoVersionOffersNothing() throws Exception {
        server.setLatestVersion(1, "same");
        start(LoginActivity.class);
        // Reset between the two starts so the second one begins from the same state as the first.
        Constants.updata_dialog = 0;
        server.setLatestVersion(0, null);
        start(LoginActivity.class);
        long end = System.currentTimeMillis() + 1000;
        // Idles the main looper and sleeps in a loop for one second of wall time, so any reply
        // from the server has time to arrive before checking that no dialog appeared.
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void messageManagerDeliversByTypeAndStopsOnSuccess() {
        final List<String> seen = new ArrayList<String>();
        // Traced: REFRESH_CAR_LIST reaches only the UI clients, so "logic" is never called.
        // "first" returns CONTINUE and "second" returns SUCESS, which stops delivery before
        // "third".
        MessageManager.registerClient(new Recorder(MessageClient.LOGICCLIENT, "logic", seen, MessageManager.COMMAND_SUCESS));
        MessageManager.registerClient(new Recorder(MessageClient.UICLIENT, "first", seen, MessageManager.COMMAND_CONTINUE));
        MessageManager.registerClient(new Recorder(MessageClient.UICLIENT, "second", seen, MessageManager.COMMAND_SUCESS));
        MessageManager.registerClient(new Recorder(MessageClient.UICLIENT, "third", seen, MessageManager.COMMAND_SUCESS));
        Command cmd = new Command();
        cmd.setCommandId(Constants.MessageIDs.REFRESH_CAR_LIST);
        MessageManager.postMessage(cmd);
        assertEquals(java.util.Arrays.asList("first", "second"), seen);
    }

    /**
     * A client that records its name in the shared list and returns a fixed answer.
     */
    private static class Recorder extends MessageClient {
        private final String name;
        private final List<String> seen;
        private final int answer;

        Recorder(int type, String name, List<String> seen, int answer) {
            super(type);
            this.name = name;
            this.seen = seen;
            this.answer = answer;
        }

        @Override
        public int postMessage(Command cmd) {
            seen.add(name);
            return answer;
        }
    }

    @Test
    public void revocationReachesTheNextClientWhenOneRemovesItself() {
        final List<String> seen = new ArrayList<String>();
        // The first client removes itself during revocation, yet the second is still reached and
        // only one client remains.
        MessageManager.registerClient(new MessageClient(MessageClient.UICLIENT) {
            @Override
            public int revocationMessage(Command cmd) {
                MessageManager.removeClient(this);
                return MessageManager.COMMAND_CONTINUE;
            }
        });
        MessageManager.registerClient(new MessageClient(MessageClient.UICLIENT) {
            @Override
            public int revocationMessage(Command cmd) {
                seen.add("second");
                return MessageManager.COMMAND_CONTINUE;
            }
        });
        MessageManager.revocationMessage(new Command());
        assertEquals(java.util.Arrays.asList("second"), seen);
        assertEquals(1, MessageManager.getClientList().size());
    }

    @Test
    public void windowSizeFollowsRotation() {
        // getWindowDisplay's first two values swap once the qualifiers turn the screen to
        // landscape.
        android.app.Activity a = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        List<Integer> portrait = new ArrayList<Integer>(((TjbApp) app()).getWindowDisplay(a));
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(java.util.Arrays.asList(portrait.get(1), portrait.get(0)), ((TjbApp) app()).getWindowDisplay(a));
    }
}
