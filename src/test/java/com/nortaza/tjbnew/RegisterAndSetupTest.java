/*
 * Drives the register, forgotten-password and tracker set-up screens with Robolectric, reaching
 * each one the way a user does from the login screen. Each test then checks the toasts, stored
 * config values, server accounts and outgoing SMS intents that result. Screens built through
 * screen() are recorded so closeScreens can tear them down after each test. open() taps a view,
 * runs the main looper, asserts which screen the started intent targets and builds that screen
 * from it. Codes are read back from the test server and typed into the form. status() asks the
 * server's login function whether a name and password are accepted: these tests expect "0" when
 * accepted and "1" when refused.
 */
package com.nortaza.tjbnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.nortaza.tjbnew.db.Brand;
import com.nortaza.tjbnew.db.DatabaseUtil;
import com.nortaza.tjbnew.utils.ConfigTools;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Register, forgotten password and the tracker set-up by SMS, all opened from the login screen. */
@RunWith(RobolectricTestRunner.class)
public class RegisterAndSetupTest extends AppTestBase {

    /**
     * Controllers of the screens built through screen(), in build order. Screens made directly
     * with Robolectric.buildActivity are not added here and are destroyed by their own test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @After
    public void closeScreens() {
        // Runs after every test. A screen a test has already destroyed is skipped, so each
        // remaining screen is taken through pause, stop and destroy only once.
        for (ActivityController<?> c : screens) {
            if (!c.get().isDestroyed()) c.pause().stop().destroy();   // stops the code timers
        }
    }


    private <T extends Activity> T screen(Class<T> type, Intent intent) {
        // setup() runs the activity's create, start and resume before the screen is returned. The
        // set-up tests pass a null intent where the screen needs no extras.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /** Taps the view of the screen and sets up the screen it starts. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Activity from, int viewId, Class<T> type) throws Exception {
        from.findViewById(viewId).performClick();
        // Idling the main looper lets work posted by the click run before the started intent is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the intent, so later checks on the same screen see only
        // newer starts.
        Intent it = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), it.getComponent().getClassName());
        return screen(type, it);
    }

    private LoginActivity login() {
        // Every register, forgotten-password and settings test starts from this login screen.
        return screen(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }



    /** The user leaves the field for the next one. */
    private static void leave(Activity a, int id, int nextId) {
        // Both requestFocus calls must return true. Moving focus away from the first field is what
        // makes the screen run its focus-lost check, such as the taken-name check after the phone
        // field.
        assertTrue(a.findViewById(id).requestFocus());
        assertTrue(a.findViewById(nextId).requestFocus());
    }


    private static void expectToast(int id) {
        // Compares at once, so it suits checks that finish on the main thread during the click.
        // Checks that wait on the server use waitToast, which polls instead.
        assertEquals(str(id), lastToast());
    }

    private static void waitToast(final int id) throws Exception {
        waitFor(() -> str(id).equals(lastToast()));
    }

    private static String status(String user, String password) throws Exception {
        // The JSON is built by plain concatenation, so a name or password containing a quote or
        // backslash would produce a broken request.
        return call("{\"func\":\"user_login\",\"user_name\":\"" + user + "\",\"password\":\"" + password + "\"}")
                .getString("status_code");
    }

    /** The SMS app opened with number and body. */
    private static void assertSms(Activity a, String number, String body) {
        // Consumes the next started activity. For example, a phone of 13912345678 must give the
        // data string "smsto:13912345678", and the message text must be in the "sms_body" extra.
        Intent it = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, it.getAction());
        assertEquals("smsto:" + number, it.getDataString());
        assertEquals(body, it.getStringExtra("sms_body"));
    }

    // ---- register ----

    @Test
    public void registerBySmsCode() throws Exception {
        // With the CN language the e-mail row is hidden, so registration uses a phone number and
        // an SMS code. The account is created first so the taken-name check has something to find.
        ConfigTools.setConfigValue("LOCALE_LANGUAGE", "CN");
        createAccount("13800000001", "secret1");
        RegisterActivity reg = open(login(), R.id.txt_register, RegisterActivity.class);
        assertEquals(View.GONE, reg.findViewById(R.id.layout_email).getVisibility());

        type(reg, R.id.edit_phone, "13800000001");
        leave(reg, R.id.edit_phone, R.id.edit_password);
        // Leaving the phone field with a number that is already registered shows
        // register_toast_str7 once the server answers.
        waitToast(R.string.register_toast_str7);

        type(reg, R.id.edit_phone, "13800000002");
        click(reg, R.id.txt_get_verification);
        waitToast(R.string.code_success_string);
        String code = server.issuedCode("13800000002");
        // After a code is issued, "mes_code" holds that code and "mes_code:<code>" maps it back to
        // the phone it was sent to. The screen later compares the typed phone against this entry.
        assertEquals(code, ConfigTools.getConfigValue("mes_code", ""));
        assertEquals("13800000002", ConfigTools.getConfigValue("mes_code:" + code, ""));
        // The code link stays disabled while its countdown runs. closeScreens destroys the screen,
        // which stops that timer.
        assertFalse(reg.findViewById(R.id.txt_get_verification).isEnabled());   // counting down

        type(reg, R.id.edit_password, "secret2");
        type(reg, R.id.edit_repassword, "secret2");
        type(reg, R.id.edit_verification, code);
        click(reg, R.id.btn_register);
        waitToast(R.string.register_suc_string);
        assertTrue(reg.isFinishing());
        // A "0" from the login call proves the account now exists with the password just chosen.
        assertEquals("0", status("13800000002", "secret2"));
    }

    @Test
    public void registerByEmailCode() throws Exception {
        // With EN the e-mail row is shown and the SMS-code link is hidden, so any text is accepted
        // as the name.
        ConfigTools.setConfigValue("LOCALE_LANGUAGE", "EN");
        RegisterActivity reg = open(login(), R.id.txt_register, RegisterActivity.class);
        assertEquals(View.VISIBLE, reg.findViewById(R.id.layout_email).getVisibility());
        assertEquals(View.GONE, reg.findViewById(R.id.txt_get_verification).getVisibility());

        type(reg, R.id.edit_phone, "alice");
        type(reg, R.id.edit_email, "alice@example");
        leave(reg, R.id.edit_email, R.id.edit_verification);
        // "alice@example" fails the e-mail check in all three places: on leaving the field, on
        // asking for a code and on register. Each shows register_toast_str2, and no code is sent.
        expectToast(R.string.register_toast_str2);
        click(reg, R.id.txt_get_email);
        expectToast(R.string.register_toast_str2);
        type(reg, R.id.edit_password, "secret3");
        type(reg, R.id.edit_repassword, "secret3");
        click(reg, R.id.btn_register);
        expectToast(R.string.register_toast_str2);   // no code without a good e-mail

        type(reg, R.id.edit_email, "alice@example.com");
        click(reg, R.id.txt_get_email);
        // Once the address passes the check, the code is sent and register_toast_str8 is shown.
        waitToast(R.string.register_toast_str8);
        String code = server.issuedCode("alice@example.com");
        // Focus leaves the e-mail field again so the address check runs on the valid address
        // before register.
        leave(reg, R.id.edit_email, R.id.edit_verification);
        type(reg, R.id.edit_verification, code);
        click(reg, R.id.btn_register);
        waitToast(R.string.register_suc_string);
        assertEquals("0", status("alice", "secret3"));
    }

    @Test
    public void registerChecksFieldsInOrderAndTheCodesPhoneAndAge() throws Exception {
        ConfigTools.setConfigValue("LOCALE_LANGUAGE", "CN");
        createAccount("13800000009", "secret9");
        RegisterActivity reg = open(login(), R.id.txt_register, RegisterActivity.class);
        // The checks run in a fixed order, traced here: empty phone gives phone_null. The number
        // 12800000005 gives register_toast_str9 and the link stays enabled, so no countdown
        // starts. Then register gives phone_null, password_null, password_null again for the empty
        // repeat, register_toast_str3 for the five-character "12345", register_toast_str1 for
        // "123456" against "12345", register_toast_str4 for a missing code and register_toast_str5
        // for a wrong code.
        click(reg, R.id.txt_get_verification);
        expectToast(R.string.phone_null);
        type(reg, R.id.edit_phone, "12800000005");
        click(reg, R.id.txt_get_verification);
        expectToast(R.string.register_toast_str9);
        assertTrue(reg.findViewById(R.id.txt_get_verification).isEnabled());

        type(reg, R.id.edit_phone, "");
        click(reg, R.id.btn_register);
        expectToast(R.string.phone_null);
        type(reg, R.id.edit_phone, "13800000005");
        click(reg, R.id.btn_register);
        expectToast(R.string.password_null);
        type(reg, R.id.edit_password, "12345");
        click(reg, R.id.btn_register);
        expectToast(R.string.password_null);   // the second one is empty
        type(reg, R.id.edit_repassword, "12345");
        click(reg, R.id.btn_register);
        expectToast(R.string.register_toast_str3);
        type(reg, R.id.edit_password, "123456");
        click(reg, R.id.btn_register);
        expectToast(R.string.register_toast_str1);
        type(reg, R.id.edit_repassword, "123456");
        click(reg, R.id.btn_register);
        expectToast(R.string.register_toast_str4);
        type(reg, R.id.edit_verification, "000000");
        click(reg, R.id.btn_register);
        expectToast(R.string.register_toast_str5);

        click(reg, R.id.txt_get_verification);
        waitToast(R.string.code_success_string);
        String code = server.issuedCode("13800000005");
        type(reg, R.id.edit_verification, code);
        // A valid code typed with a phone other than the one it was sent to gives
        // register_toast_str10.
        type(reg, R.id.edit_phone, "13800000006");   // not the phone the code went to
        click(reg, R.id.btn_register);
        expectToast(R.string.register_toast_str10);

        type(reg, R.id.edit_phone, "13800000005");
        // The code's issue time is stored under the code itself as "yyyy-MM-dd HH:mm:ss". Worked
        // example: if it was issued at 12:00:00, moving it back to 11:54:59 (5 minutes 1 second
        // earlier) gives register_toast_str6. Moving it back to 11:56:00 (4 minutes earlier) is
        // accepted, so the limit lies between the two.
        String issued = ConfigTools.getConfigValue(code, "");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        ConfigTools.setConfigValue(code, f.format(new Date(f.parse(issued).getTime() - 5 * 60 * 1000 - 1000)));
        click(reg, R.id.btn_register);
        expectToast(R.string.register_toast_str6);
        ConfigTools.setConfigValue(code, f.format(new Date(f.parse(issued).getTime() - 4 * 60 * 1000)));
        click(reg, R.id.btn_register);
        waitToast(R.string.register_suc_string);

        // a name that is taken (the user skipped the check): the platform refuses
        RegisterActivity again = open(login(), R.id.txt_register, RegisterActivity.class);
        // No leave() is called here, so the taken-name check never runs. The server then refuses
        // the registration with register_fail_string, the screen stays open and the old password
        // still works.
        type(again, R.id.edit_phone, "13800000009");
        click(again, R.id.txt_get_verification);
        waitToast(R.string.code_success_string);
        type(again, R.id.edit_password, "another1");
        type(again, R.id.edit_repassword, "another1");
        type(again, R.id.edit_verification, server.issuedCode("13800000009"));
        click(again, R.id.btn_register);
        waitToast(R.string.register_fail_string);
        assertFalse(again.isFinishing());
        assertEquals("0", status("13800000009", "secret9"));
    }

    // ---- forgotten password ----

    @Test
    public void resetPasswordBySmsCode() throws Exception {
        // Reset by phone: the e-mail row is hidden and the code comes by SMS, as in registration.
        ConfigTools.setConfigValue("LOCALE_LANGUAGE", "CN");
        createAccount("13800000003", "oldpass1");
        ForgetPwdActivity fp = open(login(), R.id.txt_forget, ForgetPwdActivity.class);
        assertEquals(View.GONE, fp.findViewById(R.id.layout_email).getVisibility());
        type(fp, R.id.edit_phone, "13800000003");
        click(fp, R.id.txt_get_verification);
        waitToast(R.string.code_success_string);
        type(fp, R.id.edit_password, "newpass1");
        type(fp, R.id.edit_repassword, "newpass2");
        click(fp, R.id.btn_register);
        // The mismatched passwords are reported before any code is entered, so the password match
        // is checked ahead of the code.
        expectToast(R.string.register_toast_str1);
        type(fp, R.id.edit_repassword, "newpass1");
        type(fp, R.id.edit_verification, server.issuedCode("13800000003"));
        click(fp, R.id.btn_register);
        waitToast(R.string.forgetpwd_suc_string);
        assertTrue(fp.isFinishing());
        // After the reset the old password is refused ("1") and the new one is accepted ("0").
        assertEquals("1", status("13800000003", "oldpass1"));
        assertEquals("0", status("13800000003", "newpass1"));
    }

    @Test
    public void resetPasswordByEmailCodeAfterTheAccountsEmailCheck() throws Exception {
        ConfigTools.setConfigValue("LOCALE_LANGUAGE", "EN");
        // Bob's account is set up directly against the server. The code is taken from the raw
        // sendEmail reply by keeping the digits of "mes_code", and then the register function is
        // called with it.
        String code = get("/api/sendEmail?email=bob@example.com").replaceAll(".*\"mes_code\":\"(\\d+)\".*", "$1");
        call("{\"func\":\"register\",\"data\":[{\"userName\":\"bob\",\"password\":\"oldpass2\","
                + "\"userEmail\":\"bob@example.com\",\"sms_code\":\"" + code + "\"}]}");
        ForgetPwdActivity fp = open(login(), R.id.txt_forget, ForgetPwdActivity.class);
        assertEquals(View.VISIBLE, fp.findViewById(R.id.layout_email).getVisibility());
        type(fp, R.id.edit_phone, "bob");
        type(fp, R.id.edit_email, "eve@example.com");
        click(fp, R.id.txt_get_email);
        // An address that is not the account's address gives register_toast_str11, and the server
        // issues no code to it.
        waitToast(R.string.register_toast_str11);
        assertNull(server.issuedCode("eve@example.com"));
        type(fp, R.id.edit_password, "newpass3");
        type(fp, R.id.edit_repassword, "newpass3");
        click(fp, R.id.btn_register);
        // Register then shows the same register_toast_str2 as for a malformed address, because
        // this address never passed the check.
        expectToast(R.string.register_toast_str2);

        type(fp, R.id.edit_email, "bob@example.com");
        click(fp, R.id.txt_get_email);
        waitToast(R.string.register_toast_str8);
        type(fp, R.id.edit_verification, server.issuedCode("bob@example.com"));
        click(fp, R.id.btn_register);
        waitToast(R.string.forgetpwd_suc_string);
        assertEquals("1", status("bob", "oldpass2"));
        assertEquals("0", status("bob", "newpass3"));
    }

    // ---- tracker set-up by SMS ----

    @Test
    public void settingsEntriesAskToConfirmThenOpenTheirScreen() throws Exception {
        // The two arrays run in parallel: entry i must open opened[i].
        int[] entries = {R.id.ipsettings, R.id.apnsettings, R.id.udpsettings, R.id.zonesettings};
        Class<?>[] opened = {IPSetActivity.class, APNSetActivity.class, TCPOrUDPSetActivity.class,
                TimeZoneActivity.class};
        for (int i = 0; i < entries.length; i++) {
            // A fresh login and settings screen is built each round, because confirming finishes
            // the settings screen.
            UserSettingActivity us = open(login(), R.id.img_setting, UserSettingActivity.class);
            click(us, entries[i]);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(str(R.string.changesettingnotice), shadowOf(d).getMessage().toString());
            // The negative button closes the confirmation dialog and starts nothing.
            d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(d.isShowing());
            assertNull(shadowOf(us).getNextStartedActivity());

            click(us, entries[i]);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent it = shadowOf(us).getNextStartedActivity();
            assertEquals(opened[i].getName(), it.getComponent().getClassName());
            assertTrue(us.isFinishing());
            // The opened screen is built so its own setup runs, and it is recorded so it is
            // destroyed after the test.
            screen(opened[i].asSubclass(Activity.class), it);
        }
    }

    @Test
    public void ipSettingSendsAddressAndPortAndKeepsThem() throws Exception {
        // Built directly rather than through screen(), and destroyed by hand before a second
        // screen reads back the values sent by the first.
        ActivityController<IPSetActivity> c = Robolectric.buildActivity(IPSetActivity.class).setup();
        IPSetActivity ip = c.get();
        assertEquals(str(R.string.ipsetting), text(ip, R.id.txt_title));
        type(ip, R.id.dressedittext, "203.0.113.7");
        type(ip, R.id.portedittext, "");
        type(ip, R.id.phonenumber, "13912345678");
        click(ip, R.id.editok);
        // An empty port gives clickoninputip, and no SMS is started.
        expectToast(R.string.clickoninputip);
        assertNull(shadowOf(ip).getNextStartedActivity());
        type(ip, R.id.portedittext, "7700");
        click(ip, R.id.editok);
        // The body is "IP:1#" followed by the address and the port, each ending in "#".
        assertSms(ip, "13912345678", "IP:1#203.0.113.7#7700#");
        c.pause().stop().destroy();

        // The new screen shows the address, port and phone sent by the destroyed one.
        IPSetActivity next = screen(IPSetActivity.class, null);
        assertEquals("203.0.113.7", text(next, R.id.dressedittext));
        assertEquals("7700", text(next, R.id.portedittext));
        assertEquals("13912345678", text(next, R.id.phonenumber));
    }

    /** Opens the spinner's list: the dialog and the texts it lists. */
    private static List<String> listOf(View spinner, Dialog[] dialog) {
        // The single-element array works as an out parameter, returning the spinner's dialog along
        // with its items. Each adapter item is cast to String.
        spinner.performClick();
        dialog[0] = ShadowDialog.getLatestDialog();
        ListView list = (ListView) dialog[0].findViewById(R.id.formcustomspinner_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
        return items;
    }

    private static void pick(View spinner, String item) {
        Dialog[] d = new Dialog[1];
        // indexOf gives -1 for a missing item, and the assertion message names that item.
        int pos = listOf(spinner, d).indexOf(item);
        assertTrue(item, pos >= 0);
        ((ListView) d[0].findViewById(R.id.formcustomspinner_list)).performItemClick(null, pos, pos);
        // Choosing an item must close the list dialog.
        assertFalse(d[0].isShowing());
    }

    private static List<String> choices(View spinner) {
        Dialog[] d = new Dialog[1];
        List<String> items = listOf(spinner, d);
        // The dialog is dismissed so that the next spinner opened finds its own dialog as the
        // latest one.
        d[0].dismiss();
        return items;
    }

    private APNSetActivity apnScreen() throws Exception {
        final APNSetActivity apn = screen(APNSetActivity.class, null);
        // Waits until the progress view is hidden, which marks the country and carrier lists as
        // filled.
        waitFor(() -> apn.findViewById(R.id.loadingprogress).getVisibility() == View.GONE);
        return apn;
    }

    @Test
    public void apnSettingListsCarriersOfTheChosenCountryAndSendsTheirApn() throws Exception {
        APNSetActivity apn = apnScreen();
        // The first country is selected by default, together with its first carrier, and that
        // carrier's APN is filled in.
        assertEquals(Arrays.asList("China", "United States", "United Kingdom", "Germany", "Australia"),
                choices(apn.findViewById(R.id.countyspinner)));
        assertEquals("China", text(apn, R.id.countytext));
        assertEquals(Arrays.asList("China Mobile", "China Unicom"), choices(apn.findViewById(R.id.brandspinner)));
        assertEquals("China Mobile", text(apn, R.id.brandtext));
        assertEquals("cmnet", text(apn, R.id.apnedittext));
        pick(apn.findViewById(R.id.brandspinner), "China Unicom");
        assertEquals("3gnet", text(apn, R.id.apnedittext));

        // Changing the country selects that country's first carrier, "EE", and fills in its user
        // name.
        pick(apn.findViewById(R.id.countyspinner), "United Kingdom");
        assertEquals("United Kingdom", text(apn, R.id.countytext));
        assertEquals("EE", text(apn, R.id.brandtext));
        assertEquals("eesecure", text(apn, R.id.usernameedittext));
        pick(apn.findViewById(R.id.brandspinner), "Vodafone UK");
        assertEquals("wap.vodafone.co.uk", text(apn, R.id.apnedittext));
        assertEquals("wap", text(apn, R.id.usernameedittext));
        assertEquals("wap", text(apn, R.id.userpwdedittext));

        click(apn, R.id.editok);
        // Without the tracker's phone number the screen shows clickoninput and sends nothing.
        expectToast(R.string.clickoninput);
        assertNull(shadowOf(apn).getNextStartedActivity());
        type(apn, R.id.phonenumberedittext, "13912345678");
        click(apn, R.id.editok);
        // The body is "APN:" followed by the APN, the user name and the password, separated by
        // commas.
        assertSms(apn, "13912345678", "APN:wap.vodafone.co.uk,wap,wap");

        // loaded once: a second visit reads the same table, no rows twice
        APNSetActivity again = apnScreen();
        // A second visit still lists exactly two China carriers, so opening the screen again does
        // not add the rows a second time.
        assertEquals(Arrays.asList("China Mobile", "China Unicom"), choices(again.findViewById(R.id.brandspinner)));
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    public void apnSettingInChineseMatchesTheChineseCountryNames() throws Exception {
        // zh-TW counts as Chinese in DatabaseUtil but takes no values-zh: only the country list is Chinese
        APNSetActivity apn = apnScreen();
        // Under zh-TW the country names appear in Chinese while the carrier names stay in English.
        // Picking "德国" finds Germany's rows.
        assertEquals(Arrays.asList("中国", "美国", "英国", "德国", "澳大利亚"),
                choices(apn.findViewById(R.id.countyspinner)));
        assertEquals(Arrays.asList("China Mobile", "China Unicom"), choices(apn.findViewById(R.id.brandspinner)));
        assertEquals("cmnet", text(apn, R.id.apnedittext));
        pick(apn.findViewById(R.id.brandspinner), "China Unicom");
        assertEquals("3gnet", text(apn, R.id.apnedittext));
        pick(apn.findViewById(R.id.countyspinner), "德国");
        assertEquals("Telekom", text(apn, R.id.brandtext));
        assertEquals("internet.telekom", text(apn, R.id.apnedittext));
        assertEquals("tm", text(apn, R.id.userpwdedittext));
    }

    @Test
    public void tcpOrUdpSendsTheChoiceAndKeepsIt() throws Exception {
        // TCP is selected by default. The body is just "TCP" or "UDP", and after the screen is
        // destroyed a new one shows the last choice and phone.
        ActivityController<TCPOrUDPSetActivity> c = Robolectric.buildActivity(TCPOrUDPSetActivity.class).setup();
        TCPOrUDPSetActivity t = c.get();
        assertTrue(t.findViewById(R.id.tcplayout).isSelected());
        click(t, R.id.editok);
        expectToast(R.string.clickoninput);
        type(t, R.id.phonenumber, "13912345678");
        click(t, R.id.editok);
        assertSms(t, "13912345678", "TCP");
        click(t, R.id.udplayout);
        assertTrue(t.findViewById(R.id.udplayout).isSelected());
        assertFalse(t.findViewById(R.id.tcplayout).isSelected());
        click(t, R.id.editok);
        assertSms(t, "13912345678", "UDP");
        c.pause().stop().destroy();

        TCPOrUDPSetActivity next = screen(TCPOrUDPSetActivity.class, null);
        assertTrue(next.findViewById(R.id.udplayout).isSelected());
        assertEquals("13912345678", text(next, R.id.phonenumber));
    }

    @Test
    public void timeZoneTakesWholeHoursFromZeroToTwelve() throws Exception {
        // East is selected by default. An empty offset gives timezone_null and 13 gives
        // timezone_error, both before the SIM number is checked.
        TimeZoneActivity tz = screen(TimeZoneActivity.class, null);
        assertTrue(tz.findViewById(R.id.eastlayout).isSelected());
        click(tz, R.id.editok);
        expectToast(R.string.timezone_null);
        type(tz, R.id.edit_jet_lag, "13");
        click(tz, R.id.editok);
        expectToast(R.string.timezone_error);
        type(tz, R.id.edit_jet_lag, "8");
        click(tz, R.id.editok);
        expectToast(R.string.dev_sim_null);
        assertNull(shadowOf(tz).getNextStartedActivity());

        type(tz, R.id.edit_dev_sim, "13912345678");
        click(tz, R.id.editok);
        // The offset is sent in minutes: 8 hours is 8 × 60 = 480, so the body is "TZE480".
        assertSms(tz, "13912345678", "TZE480");
        type(tz, R.id.edit_jet_lag, "0");
        click(tz, R.id.editok);
        assertSms(tz, "13912345678", "TZE0");
        click(tz, R.id.westlayout);
        assertFalse(tz.findViewById(R.id.eastlayout).isSelected());
        type(tz, R.id.edit_jet_lag, "12");
        click(tz, R.id.editok);
        // West with 12 hours gives 12 × 60 = 720 minutes, so the body is "TZW720".
        assertSms(tz, "13912345678", "TZW720");
    }

    @Test
    public void apnRowKeepsBothCountryNames() throws Exception {
        // The database is opened after the APN screen has loaded. Each row keeps the Chinese name
        // in getCountry and the English name in getCountryen, and row id 1 is China.
        DatabaseUtil db = new DatabaseUtil(apnScreen());
        Brand uk = db.queryByBrand("Vodafone UK");
        assertEquals("英国", uk.getCountry());
        assertEquals("United Kingdom", uk.getCountryen());
        Brand first = db.queryByid(1);
        assertEquals("中国", first.getCountry());
        assertEquals("China", first.getCountryen());
    }
}
