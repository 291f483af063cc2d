/*
 * Tests drive the personal-centre screens under Robolectric, against a server object inherited
 * from AppTestBase. Each test creates and signs in an account with its own user name. It then
 * clicks views, types into fields and checks toasts, dialogs, started intents and the session
 * values in ConfigTools. Some checks go straight to the server through call, get and server. The
 * message-dialog helpers recognise a shown dialog by the text on its confirm view, which is how
 * the update offer and the remove-account question are told apart.
 */
package com.nortaza.tjbnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaza.tjbnew.service.DownloadService;
import com.nortaza.tjbnew.utils.ConfigTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 7: the personal centre and its screens, against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest extends AppTestBase {





    /** A shown dialog of the layout dialog_message whose confirm text is confirmText. */
    private static boolean isMessageDialog(Dialog d, int confirmText) {
        // The null guard covers the case where no dialog has been shown yet; a dialog without a
        // txt_confirm view also yields null and is rejected.
        TextView t = d == null ? null : (TextView) d.findViewById(R.id.txt_confirm);
        // Comparing confirm text separates the update offer (now_update) from the removal question
        // (confirm), and a dismissed dialog fails the isShowing check.
        return t != null && d.isShowing() && str(confirmText).equals(t.getText().toString());
    }

    private static Dialog waitForMessageDialog(final int confirmText) throws Exception {
        // The latest dialog is fetched inside the condition, so a dialog created after the click
        // is still seen; the same latest dialog is returned once it matches.
        waitFor(() -> isMessageDialog(ShadowDialog.getLatestDialog(), confirmText));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Creating the account first means the sign-in has a user to accept; later tests read the
     * session token from ConfigTools after this.
     */
    private void login(String user, String pwd) throws Exception {
        createAccount(user, pwd);
        signIn(user, pwd);
    }

    @Test
    public void centreShowsUserAndOpensEachScreen() throws Exception {
        login("13800000001", "secret1");
        PersonalActivity centre = start(PersonalActivity.class);
        assertEquals(str(R.string.center), text(centre, R.id.txt_title));
        assertEquals("13800000001", text(centre, R.id.txt_username));

        // entries and screens are parallel arrays: index i pairs a clicked row with the activity
        // it must start, so adding a row needs an entry in both.
        int[] entries = {R.id.txt_personal_info, R.id.txt_personal_password, R.id.txt_personal_company,
                R.id.txt_personal_version, R.id.txt_personal_opinion};
        Class<?>[] screens = {PersonalInfoActivity.class, PersonalPasswordActivity.class,
                PersonalCompanyActivity.class, PersonalVersionActivity.class, PersonalOpinionActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(centre, entries[i]);
            // getNextStartedActivity takes the intent off the queue, so each pass sees only the
            // activity its own click started.
            Intent started = shadowOf(centre).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
        }

        // company: a plain screen with its title and a working back arrow
        PersonalCompanyActivity company = Robolectric.buildActivity(PersonalCompanyActivity.class).setup().get();
        assertEquals(str(R.string.personal_company), text(company, R.id.txt_title));
        click(company, R.id.img_back);
        assertTrue(company.isFinishing());

        // version: the manifest's versionName
        PersonalVersionActivity version = start(PersonalVersionActivity.class);
        assertEquals(str(R.string.personal_version), text(version, R.id.txt_title));
        assertEquals("1.0", text(version, R.id.txt_version));

        // The centre stays open through the loop and only finishes when its own back arrow is
        // clicked.
        click(centre, R.id.img_back);
        assertTrue(centre.isFinishing());
    }

    @Test
    public void updateOffersNewerVersionAndStartsDownload() throws Exception {
        login("13800000002", "secret1");
        // Version 2 is above the installed version 1 named in the next test, so the update click
        // must produce the offer dialog.
        server.setLatestVersion(2, "fixes");
        PersonalActivity centre = start(PersonalActivity.class);
        click(centre, R.id.txt_personal_update);
        Dialog dialog = waitForMessageDialog(R.string.now_update);
        assertEquals(str(R.string.update_title), ((TextView) dialog.findViewById(R.id.txt_title)).getText().toString());
        // The cancel view reads "wait" here, while the confirm view carries now_update.
        assertEquals(str(R.string.wait), ((TextView) dialog.findViewById(R.id.txt_cancel)).getText().toString());

        // Confirming both dismisses the offer and starts DownloadService with the package address
        // in the "url" extra.
        dialog.findViewById(R.id.txt_confirm).performClick();
        assertFalse(dialog.isShowing());
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        String url = service.getStringExtra("url");
        // The address ends in the offered version, e.g. version 2 gives base +
        // "/download/app.apk_2", so a stale version number would show here.
        assertEquals(base + "/download/app.apk_2", url);
        // Stripping base leaves "/download/app.apk_2", which the server answers with the body for
        // version 2.
        assertEquals("update package, version 2\n", get(url.substring(base.length())));
    }

    @Test
    public void updateComparesWithInstalledVersion() throws Exception {
        login("13800000003", "secret1");
        PersonalActivity centre = start(PersonalActivity.class);

        // "wait" closes the offer without downloading
        server.setLatestVersion(3, "");
        click(centre, R.id.txt_personal_update);
        Dialog offer = waitForMessageDialog(R.string.now_update);
        offer.findViewById(R.id.txt_cancel).performClick();
        assertFalse(offer.isShowing());
        // A null next service shows that cancelling started no download.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // the installed version (1) is no update
        server.setLatestVersion(1, "");
        click(centre, R.id.txt_personal_update);
        // Only a toast is expected when the versions are equal; the check below fails if a fresh
        // offer dialog is showing.
        waitForToast(R.string.is_new_version);
        assertFalse(isMessageDialog(ShadowDialog.getLatestDialog(), R.string.now_update));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void removeAccountAsksThenCancelsAndOpensLogin() throws Exception {
        login("13800000004", "secret1");
        PersonalActivity centre = start(PersonalActivity.class);

        click(centre, R.id.txt_personal_remove);
        // The removal question is found by its confirm text, and its content text is checked next.
        Dialog ask = waitForMessageDialog(R.string.confirm);
        assertEquals(str(R.string.dialog_remove_content), ((TextView) ask.findViewById(R.id.txt_content)).getText().toString());
        ask.findViewById(R.id.txt_cancel).performClick();
        assertFalse(ask.isShowing());
        // After cancelling, the account still signs in with status_code "0".
        assertEquals("0", call("{\"func\":\"user_login\",\"user_name\":\"13800000004\",\"password\":\"secret1\"}")
                .getString("status_code"));

        click(centre, R.id.txt_personal_remove);
        waitForMessageDialog(R.string.confirm).findViewById(R.id.txt_confirm).performClick();
        // Confirming opens LoginActivity and empties the stored token and username; the direct
        // login below then gets "1", so the account was removed on the server.
        Intent login = waitForStarted(centre);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", ConfigTools.getConfigValue("token", ""));
        assertEquals("", ConfigTools.getConfigValue("username", ""));
        assertEquals("1", call("{\"func\":\"user_login\",\"user_name\":\"13800000004\",\"password\":\"secret1\"}")
                .getString("status_code"));
    }

    @Test
    public void personalInfoShowsSavesAndReloads() throws Exception {
        login("13800000005", "secret1");
        PersonalInfoActivity info = start(PersonalInfoActivity.class);
        // The name field is filled asynchronously with the user name, so the test waits before
        // typing.
        waitFor(() -> "13800000005".equals(text(info, R.id.edit_name)));
        assertEquals(str(R.string.personal_info), text(info, R.id.txt_title));

        type(info, R.id.edit_phone, "13900000005");
        type(info, R.id.edit_email, "me@example.com");
        ((Spinner) info.findViewById(R.id.spinner_gender)).setSelection(1);
        click(info, R.id.btn_confirm);
        waitForToast(R.string.user_info_update_sucess);

        // A second instance must load the saved phone, email and gender position 1 from the server
        // rather than keep them locally.
        PersonalInfoActivity again = start(PersonalInfoActivity.class);
        waitFor(() -> "13900000005".equals(text(again, R.id.edit_phone)));
        assertEquals("me@example.com", text(again, R.id.edit_email));
        assertEquals(1, ((Spinner) again.findViewById(R.id.spinner_gender)).getSelectedItemPosition());
    }

    @Test
    public void personalInfoChecksPhoneThenEmailAndReportsFailure() throws Exception {
        login("13800000006", "secret1");
        PersonalInfoActivity info = start(PersonalInfoActivity.class);
        waitFor(() -> "13800000006".equals(text(info, R.id.edit_name)));

        // A blank phone and an empty email give only the phone toast, so phone is checked first
        // and a space alone counts as missing.
        type(info, R.id.edit_phone, " ");
        type(info, R.id.edit_email, "");
        click(info, R.id.btn_confirm);
        // lastToast is read without waiting, so these checks finish before any server call.
        assertEquals(str(R.string.edit_phone), lastToast());
        type(info, R.id.edit_phone, "13900000006");
        click(info, R.id.btn_confirm);
        assertEquals(str(R.string.edit_email), lastToast());

        // the platform refuses a token it no longer knows
        call("{\"func\":\"user_logout\",\"token\":\"" + ConfigTools.getConfigValue("token", "") + "\"}");
        type(info, R.id.edit_email, "me@example.com");
        click(info, R.id.btn_confirm);
        waitForToast(R.string.user_info_update_fail);
    }

    @Test
    public void passwordChangeThenNewPasswordSignsIn() throws Exception {
        login("13800000007", "secret1");
        PersonalPasswordActivity pwd = start(PersonalPasswordActivity.class);
        assertEquals(str(R.string.personal_password), text(pwd, R.id.txt_title));
        type(pwd, R.id.edit_old_password, "secret1");
        type(pwd, R.id.edit_new_password, "secret2");
        type(pwd, R.id.edit_re_password, "secret2");
        click(pwd, R.id.btn_confirm);
        waitForToast(R.string.update_success);
        // After the change the old password gets "1" and the new one "0".
        assertEquals("1", call("{\"func\":\"user_login\",\"user_name\":\"13800000007\",\"password\":\"secret1\"}")
                .getString("status_code"));
        assertEquals("0", call("{\"func\":\"user_login\",\"user_name\":\"13800000007\",\"password\":\"secret2\"}")
                .getString("status_code"));
    }

    @Test
    public void passwordChecksRunInOrderAndWrongOldFails() throws Exception {
        login("13800000008", "secret1");
        PersonalPasswordActivity pwd = start(PersonalPasswordActivity.class);
        // Each row expects the toast of the first failing check. Rows 2 and 3 have a mismatched
        // repeat "x" yet get other toasts, so the repeat comparison runs after those checks. Row 4
        // shows the new-value check is reached with the correct old password.
        String[][] cases = {
                // old, new, repeat -> toast of the first failing check
                {"secret1", "", "", str(R.string.edit_null)},
                {"12345", "000000", "x", str(R.string.password_toast1)},
                {"12345", "abcdef", "x", str(R.string.register_toast_str3)},
                {"secret1", "abcde", "abcde", str(R.string.register_toast_str3)},
                {"secret1", "abcdef", "abcdeg", str(R.string.register_toast_str1)},
        };
        for (String[] c : cases) {
            type(pwd, R.id.edit_old_password, c[0]);
            type(pwd, R.id.edit_new_password, c[1]);
            type(pwd, R.id.edit_re_password, c[2]);
            click(pwd, R.id.btn_confirm);
            // The message names the three inputs, so a failing row can be identified.
            assertEquals(c[0] + "/" + c[1] + "/" + c[2], c[3], lastToast());
        }

        // These inputs pass every local check, so the failure comes from the server, and the old
        // password still signs in afterwards.
        type(pwd, R.id.edit_old_password, "wrong1");
        type(pwd, R.id.edit_new_password, "abcdef");
        type(pwd, R.id.edit_re_password, "abcdef");
        click(pwd, R.id.btn_confirm);
        waitForToast(R.string.update_fail);
        assertEquals("0", call("{\"func\":\"user_login\",\"user_name\":\"13800000008\",\"password\":\"secret1\"}")
                .getString("status_code"));
    }

    @Test
    public void feedbackIsCheckedAndSent() throws Exception {
        login("13800000009", "secret1");
        PersonalOpinionActivity opinion = start(PersonalOpinionActivity.class);
        assertEquals(str(R.string.personal_opinion), text(opinion, R.id.txt_title));

        // Whitespace-only text gives edit_null and nothing reaches the server's feedback list.
        type(opinion, R.id.edit_opinion, "   ");
        click(opinion, R.id.btn_confirm);
        assertEquals(str(R.string.edit_null), lastToast());
        assertTrue(server.feedback().isEmpty());

        type(opinion, R.id.edit_opinion, " Works well ");
        click(opinion, R.id.btn_confirm);
        waitForToast(R.string.response_send_success);
        // The stored entry prefixes the user name and lacks the typed surrounding spaces.
        assertEquals("13800000009: Works well", server.feedback().get(0));

        // signed out elsewhere: the platform refuses and the screen says so
        call("{\"func\":\"user_logout\",\"token\":\"" + ConfigTools.getConfigValue("token", "") + "\"}");
        // Clearing recorded toasts means the wait below can only match a toast from this attempt.
        ShadowToast.reset();
        type(opinion, R.id.edit_opinion, "again");
        click(opinion, R.id.btn_confirm);
        waitForToast(R.string.response_send_fail);
        // The refused feedback is not stored, so the list still holds the single earlier entry.
        assertEquals(1, server.feedback().size());
    }
}
