/*
 * Robolectric tests drive the settings menu, map choice, device list and tracker setting screens
 * against the in-process platform `server` that AppTestBase provides. Each test signs in a fresh
 * account and binds trackers through raw JSON `call`s. It makes one tracker current by writing the
 * static `Constants.CAR_ID`, then clicks through the screens. Checks cover toasts, started
 * intents, the commands the server recorded, and what a reopened screen shows from kept settings.
 * The `token` field and the static `Constants`/`ConfigTools` values carry state from one step to
 * the next within a test, so the order of steps matters.
 */
package com.nortaza.tjbnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mining.app.zxing.view.MipcaActivityCapture;
import com.nortaza.tjbnew.bean.DevDetail;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: settings menu, map choice, devices and the tracker settings, against the stand-in platform server. */
@RunWith(RobolectricTestRunner.class)
public class DevicesAndSettingsTest extends AppTestBase {

    /**
     * Set by login and put into every raw platform call; it stays null until login runs, and a
     * second login replaces it.
     */
    private String token;





    /** The toast a click shows at once (input checks), or null. */
    private static String toastOf(Activity a, int id) {
        // Clearing the toast record first means lastToast sees only a toast shown during this
        // click; it returns null when the click shows none at once.
        ShadowToast.reset();
        click(a, id);
        return lastToast();
    }

    /** Clicks confirm and waits for the platform's answer toast. */
    private static void send(Activity a, int answer) throws Exception {
        // The platform's answer arrives later than the click, so this waits for the expected toast
        // instead of reading it right away.
        ShadowToast.reset();
        click(a, R.id.btn_confirm);
        waitForToast(answer);
    }

    /**
     * Returns the resource id the switch drawable was built from, so tests compare it with
     * checkbox_on or checkbox_off.
     */
    private static int switchArt(Activity a) {
        return shadowOf(((ImageView) a.findViewById(R.id.img_switch)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Index 2 of the compound drawables (left, top, right, bottom) is the right-hand radio mark.
     */
    private static int radioArt(Activity a, int id) {
        return shadowOf(((TextView) a.findViewById(id)).getCompoundDrawables()[2]).getCreatedFromResId();
    }

    /**
     * Every test account uses the same password; a second call replaces token, so later calls act
     * for the newer account.
     */
    private void login(String user) throws Exception {
        createAccount(user, "secret1");
        token = signIn(user, "secret1");
    }

    /** Binds the tracker to the signed-in account on the platform; returns its dev_id. */
    private String bind(String imei) throws Exception {
        // The binding answer is not checked here; success is proved by finding the IMEI in the car
        // list below.
        call("{\"func\":\"binding_device\",\"token\":\"" + token + "\",\"IMEI\":\"" + imei + "\"}");
        JSONArray cars = call("{\"func\":\"query_car_list\",\"token\":\"" + token + "\"}").getJSONArray("data");
        // Matches the list entry whose dev_SN equals the IMEI; if none matches, the AssertionError
        // fails the test.
        for (int i = 0; i < cars.length(); i++) {
            if (imei.equals(cars.getJSONObject(i).getString("dev_SN"))) {
                return cars.getJSONObject(i).getString("dev_id");
            }
        }
        throw new AssertionError("not bound: " + imei);
    }

    /** A tracker of the account that reported just now, chosen as the current car. */
    private String onlineCar(String imei) throws Exception {
        String id = bind(imei);
        // A fresh position report makes the tracker count as online; a tracker that never reported
        // gets device_offline instead (see offlineOrRefusedCommandsAreNotKept).
        server.reportPosition(imei, 22.54, 113.95, "0", "0");
        // The setting screens read this static value to choose which tracker a command goes to.
        Constants.CAR_ID = id;
        return id;
    }

    /**
     * The click opens the time picker; after updateTime and the positive button, idling the main
     * looper runs the posted listener so the field holds the new time before any assertion.
     */
    private static void pickTime(Activity a, int field, int hour, int minute) {
        click(a, field);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The month is zero-based as in DatePickerDialog, so month 4 shows as 05 in the field.
     */
    private static void pickDate(Activity a, int field, int year, int month, int day) {
        click(a, field);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the right-hand scan icon of the add dialog's IMEI field; returns the scanner intent started for result 1. */
    private static Intent tapScanIcon(Activity devices, EditText imei) {
        // Idling lets layout run first; without it the width is 0 and the touch point below would
        // miss the icon.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(imei.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // Two pixels from the right edge falls inside the right-hand drawable; the height is
        // halved to hit its middle.
        float x = imei.getWidth() - 2, y = imei.getHeight() / 2f;
        imei.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        imei.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // The touch must have started the scanner for a result with request code 1, which is the
        // code receiveResult later answers to.
        ShadowActivity.IntentForResult scan = shadowOf(devices).getNextStartedActivityForResult();
        assertEquals(MipcaActivityCapture.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.requestCode);
        // The same start also sits in the plain started-activity queue; taking it here keeps later
        // getNextStartedActivity checks (such as the assertNull in the add-fail test) from seeing
        // the scanner.
        shadowOf(devices).getNextStartedActivity();
        return scan.intent;
    }

    /** The list's row at position, drawn by the screen's adapter. */
    private static View row(ListView list, int position) {
        // With a null convertView the adapter builds a fresh row on each call, so the returned
        // view is not a child of the list; clicks on it still reach the adapter's listeners.
        return list.getAdapter().getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int count(ListView list) {
        // Before the first load the list has no adapter, which counts as 0 rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** The device list as a user reopens it: the first resume shows the cached list, a later one fetches it. */
    private static ActivityController<DevListActivity> openDevList() {
        // setup() already resumes once; pause().resume() adds the second resume, which makes the
        // screen fetch the list from the platform.
        return Robolectric.buildActivity(DevListActivity.class).setup().pause().resume();
    }

    // ---- settings menu and map choice ----

    @Test
    public void settingsMenuOpensEachScreenAndMapChoiceDecidesFence() throws Exception {
        // LOCALE_LANGUAGE CN decides the default map later, while no mapType is stored.
        login("13700000001");
        ConfigTools.setConfigValue("LOCALE_LANGUAGE", "CN");
        SettingActivity menu = start(SettingActivity.class);
        assertEquals(str(R.string.setting), text(menu, R.id.txt_title));
        // entries and screens are parallel arrays: entry i must open screens[i], so both lists
        // must change together.
        int[] entries = {R.id.txt_setting_dev, R.id.txt_setting_alarm, R.id.txt_setting_speed, R.id.txt_setting_stop,
                R.id.txt_setting_driving, R.id.txt_setting_sos, R.id.txt_setting_fence, R.id.txt_setting_inspection,
                R.id.txt_setting_maintenance, R.id.txt_setting_map};
        Class<?>[] screens = {DevListActivity.class, AlarmActivity.class, SpeedActivity.class,
                JinTingShiJianActivity.class, JinXingShiJianActivity.class, SOSActivity.class, FenceActivity.class,
                CredentialCheckActivity.class, MainTenanceActivity.class, MapsSelectionActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(menu, entries[i]);
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the intent from its own click.
            assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        }

        // no stored choice: the language (CN) picks AMap
        MapsSelectionActivity maps = start(MapsSelectionActivity.class);
        assertEquals(str(R.string.setting_map), text(maps, R.id.txt_title));
        assertEquals(R.drawable.radio_true, radioArt(maps, R.id.txt_amap));
        assertEquals(R.drawable.radio_false, radioArt(maps, R.id.txt_google));
        click(maps, R.id.txt_google);
        assertEquals(R.drawable.radio_false, radioArt(maps, R.id.txt_amap));
        assertEquals(R.drawable.radio_true, radioArt(maps, R.id.txt_google));
        // Clicking an option only moves the radio marks; nothing is stored until confirm, so the
        // default -1 is still read here.
        assertEquals(-1, ConfigTools.getConfigValue("mapType", -1));
        assertEquals(str(R.string.setting_success), toastOf(maps, R.id.btn_confirm));
        // Confirming with the txt_google option selected stores mapType 2 and shows
        // setting_success at once.
        assertEquals(2, ConfigTools.getConfigValue("mapType", -1));

        // the stored choice wins over the language
        click(menu, R.id.txt_setting_fence);
        // With mapType 2 stored, the fence entry opens FenceGoogleActivity even though the
        // language is still CN.
        assertEquals(FenceGoogleActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
        MapsSelectionActivity again = start(MapsSelectionActivity.class);
        assertEquals(R.drawable.radio_true, radioArt(again, R.id.txt_google));
        click(again, R.id.txt_amap);
        // Confirming the txt_amap option replaces the stored choice, so the fence entry goes back
        // to FenceActivity.
        click(again, R.id.btn_confirm);
        click(menu, R.id.txt_setting_fence);
        assertEquals(FenceActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());

        click(menu, R.id.img_back);
        assertTrue(menu.isFinishing());
    }

    // ---- devices ----

    @Test
    public void addScannedTrackerOpensDetailsAndListsIt() throws Exception {
        login("13700000002");
        DevListActivity devices = start(DevListActivity.class);
        ListView list = devices.findViewById(R.id.lv_carlist);
        assertEquals(str(R.string.setting_dev), text(devices, R.id.txt_title));
        // A new account has no trackers, so the list starts empty or without an adapter.
        assertEquals(0, count(list));

        // The title's right-hand view opens the add dialog that holds the IMEI field.
        click(devices, R.id.txt_title_right);
        Dialog add = ShadowDialog.getLatestDialog();
        EditText imei = add.findViewById(R.id.xedit_imei);
        Intent scanner = tapScanIcon(devices, imei);
        // The result answers the scanner started for request code 1; its "result" extra fills the
        // IMEI field.
        shadowOf(devices).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "863000000000021"));
        assertEquals("863000000000021", imei.getText().toString());

        add.findViewById(R.id.btn_add).performClick();
        // The details screen starts only after the platform accepts the binding, so this waits for
        // the started intent.
        Intent details = waitForStarted(devices);
        assertEquals(DevInfoActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("863000000000021", ((DevDetail) details.getSerializableExtra("dev_detail")).getDev_SN());
        // The list reloads asynchronously after the add; the dialog is checked only once the row
        // has arrived.
        waitFor(() -> count(list) == 1);
        assertFalse(add.isShowing());
        assertEquals("863000000000021", rowText(list, 0, R.id.txt_imei));
        // Before any car number is saved, the row title shows the IMEI.
        assertEquals("863000000000021", rowText(list, 0, R.id.txt_title));
        // The platform itself now lists exactly one tracker for the account.
        assertEquals(1, call("{\"func\":\"query_car_list\",\"token\":\"" + token + "\"}").getJSONArray("data").length());
    }

    @Test
    public void scanResultMustBeNumericAndAddFailsForTrackerOfAnotherAccount() throws Exception {
        login("13700000003");
        // The first account owns this IMEI; the login below switches token to a second account.
        bind("863000000000039");          // owned by this first account
        login("13700000004");
        DevListActivity devices = start(DevListActivity.class);
        click(devices, R.id.txt_title_right);
        Dialog add = ShadowDialog.getLatestDialog();
        EditText imei = add.findViewById(R.id.xedit_imei);
        Intent scanner = tapScanIcon(devices, imei);

        ShadowToast.reset();
        // A non-numeric scan result is rejected with inputfail and leaves the field empty.
        shadowOf(devices).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "http://x/863"));
        assertEquals(str(R.string.inputfail), lastToast());
        assertEquals("", imei.getText().toString());
        // A cancelled scan comes with null data and must leave the field unchanged.
        shadowOf(devices).receiveResult(scanner, Activity.RESULT_CANCELED, null);
        assertEquals("", imei.getText().toString());

        imei.setText("863000000000039");
        ShadowToast.reset();
        add.findViewById(R.id.btn_add).performClick();
        // The platform refuses a tracker bound to another account: add_fail is shown, the dialog
        // stays open and no details screen starts.
        waitForToast(R.string.add_fail);
        assertTrue(add.isShowing());
        assertNull(shadowOf(devices).getNextStartedActivity());

        // once the dialog is closed a scan result is dropped
        add.dismiss();
        ShadowToast.reset();
        // After dismissal both results are ignored: the invalid "x" shows no toast and the valid
        // IMEI does not overwrite the field.
        shadowOf(devices).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "x"));
        shadowOf(devices).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("result", "863000000000040"));
        assertNull(lastToast());
        assertEquals("863000000000039", imei.getText().toString());
    }

    @Test
    public void deleteAsksThenUnbindsAndTheRowGoes() throws Exception {
        login("13700000005");
        bind("863000000000051");
        bind("863000000000052");
        // The second resume fetches both bound trackers from the platform.
        DevListActivity devices = openDevList().get();
        ListView list = devices.findViewById(R.id.lv_carlist);
        waitFor(() -> count(list) == 2);

        // cancel keeps the tracker
        row(list, 0).findViewById(R.id.layout_delete).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(str(R.string.delete_dev_content), ((TextView) ask.findViewById(R.id.txt_content)).getText().toString());
        ask.findViewById(R.id.txt_cancel).performClick();
        assertFalse(ask.isShowing());

        row(list, 0).findViewById(R.id.layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
        waitForToast(R.string.delete_success);
        // After delete_success the first row is gone and the remaining tracker moves to position
        // 0.
        assertEquals(1, count(list));
        assertEquals("863000000000052", rowText(list, 0, R.id.txt_imei));
        JSONArray left = call("{\"func\":\"query_car_list\",\"token\":\"" + token + "\"}").getJSONArray("data");
        assertEquals(1, left.length());
        assertEquals("863000000000052", left.getJSONObject(0).getString("dev_SN"));

        // unbound elsewhere meanwhile: the platform refuses and the row stays
        call("{\"func\":\"unBinding_device\",\"token\":\"" + token + "\",\"IMEI\":\"863000000000052\"}");
        ShadowToast.reset();
        row(list, 0).findViewById(R.id.layout_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_confirm).performClick();
        waitForToast(R.string.delete_fail);
        assertEquals(1, count(list));
    }

    @Test
    public void rowOpensDetailsWhoseEditedCarNumberTheListShows() throws Exception {
        login("13700000006");
        bind("863000000000061");
        ActivityController<DevListActivity> listScreen = openDevList();
        DevListActivity devices = listScreen.get();
        ListView list = devices.findViewById(R.id.lv_carlist);
        waitFor(() -> count(list) == 1);

        // An item click on row 0 makes the list screen start DevInfoActivity with that tracker's
        // details.
        list.performItemClick(row(list, 0), 0, 0);
        Intent details = waitForStarted(devices);
        // The details screen is built from the very intent the list started, so it shows the data
        // the list passed.
        DevInfoActivity info = Robolectric.buildActivity(DevInfoActivity.class, details).setup().get();
        assertEquals(str(R.string.dev_info), text(info, R.id.txt_title));
        assertEquals("863000000000061", text(info, R.id.txt_imei));
        assertEquals("863000000000061", text(info, R.id.txt_number));
        assertEquals("13700000006", text(info, R.id.txt_owner));
        // The number editor stays hidden until txt_title_right2 switches the screen into edit
        // mode.
        assertEquals(View.GONE, info.findViewById(R.id.edit_number).getVisibility());

        click(info, R.id.txt_title_right2);
        assertEquals(View.VISIBLE, info.findViewById(R.id.edit_number).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.txt_number).getVisibility());
        type(info, R.id.edit_brand, "Volvo");
        type(info, R.id.edit_number, "B-77701");
        // txt_title_right saves the edited brand and number to the platform.
        click(info, R.id.txt_title_right);
        waitForToast(R.string.save_success);

        // Another pause and resume makes the list fetch again, so the row title turns into the
        // saved car number.
        listScreen.pause().resume();
        waitFor(() -> "B-77701".equals(rowText(list, 0, R.id.txt_title)));

        // a tracker no longer on the account cannot be changed
        call("{\"func\":\"unBinding_device\",\"token\":\"" + token + "\",\"IMEI\":\"863000000000061\"}");
        click(info, R.id.txt_title_right);
        waitForToast(R.string.save_fail);
    }

    // ---- tracker settings ----

    @Test
    public void speedIsSentKeptAndShownAgain() throws Exception {
        login("13700000007");
        onlineCar("863000000000071");
        SpeedActivity speed = start(SpeedActivity.class);
        // With nothing kept for this car, the speed field shows the first option's label.
        assertEquals(str(R.string.speed_types1), text(speed, R.id.edit_speed));
        click(speed, R.id.edit_speed);
        Dialog choose = ShadowDialog.getLatestDialog();
        ListView items = choose.findViewById(R.id.lvListItem);
        // The choice dialog offers 8 speed options.
        assertEquals(8, items.getAdapter().getCount());
        // Picking position 3 closes the dialog and shows the fourth label; that option is sent as
        // alarm_speed 80.
        items.performItemClick(row(items, 3), 3, 3);
        assertFalse(choose.isShowing());
        assertEquals(str(R.string.speed_types4), text(speed, R.id.edit_speed));
        send(speed, R.string.response_send_success);
        assertEquals("80", server.setting("863000000000071", "SetDevAlarmSpeed").get("alarm_speed").getAsString());

        SpeedActivity again = start(SpeedActivity.class);
        // A reopened screen shows the kept value as Speed_limit_string followed by "80km/h"
        // instead of an option label.
        assertEquals(str(R.string.Speed_limit_string) + "80km/h", text(again, R.id.edit_speed));
    }

    @Test
    public void parkingAlarmIsSentKeptAndShownAgain() throws Exception {
        login("13700000008");
        onlineCar("863000000000081");
        JinTingShiJianActivity park = start(JinTingShiJianActivity.class);
        assertEquals(str(R.string.setting_stop), text(park, R.id.txt_title));
        type(park, R.id.edit_park, "600");
        // One click turns the switch on; the command then carries status "1".
        click(park, R.id.img_switch);
        assertEquals(R.drawable.checkbox_on, switchArt(park));
        send(park, R.string.response_send_success);
        JsonObject sent = server.setting("863000000000081", "SetDevStopCarAlarm");
        assertEquals("600", sent.get("time").getAsString());
        assertEquals("1", sent.get("status").getAsString());

        // The new screen reads time and switch from the app's kept settings for this car, not from
        // the first screen.
        JinTingShiJianActivity again = start(JinTingShiJianActivity.class);
        assertEquals("600", text(again, R.id.edit_park));
        assertEquals(R.drawable.checkbox_on, switchArt(again));
    }

    @Test
    public void drivingTimesAreSentKeptAndShownAgain() throws Exception {
        login("13700000009");
        onlineCar("863000000000091");
        JinXingShiJianActivity driving = start(JinXingShiJianActivity.class);
        // Defaults cover the whole day, from 00:00 to 23:59.
        assertEquals("00:00", text(driving, R.id.edit_start));
        assertEquals("23:59", text(driving, R.id.edit_end));
        pickTime(driving, R.id.edit_start, 22, 5);
        // The end hour 6 is zero-padded to "06:30"; a start later than the end is accepted and
        // sent as picked.
        pickTime(driving, R.id.edit_end, 6, 30);
        assertEquals("22:05", text(driving, R.id.edit_start));
        // The switch starts off; one click turns it on, which is sent as status "1".
        assertEquals(R.drawable.checkbox_off, switchArt(driving));
        click(driving, R.id.img_switch);
        send(driving, R.string.response_send_success);
        JsonObject sent = server.setting("863000000000091", "SetDevForbiddingAlarm");
        assertEquals("22:05", sent.get("start_time").getAsString());
        assertEquals("06:30", sent.get("end_time").getAsString());
        assertEquals("1", sent.get("status").getAsString());

        JinXingShiJianActivity again = start(JinXingShiJianActivity.class);
        assertEquals("22:05", text(again, R.id.edit_start));
        assertEquals("06:30", text(again, R.id.edit_end));
        assertEquals(R.drawable.checkbox_on, switchArt(again));
    }

    @Test
    public void sosNumbersAreSentKeptAndShownAgain() throws Exception {
        login("13700000010");
        onlineCar("863000000000101");
        SOSActivity sos = start(SOSActivity.class);
        assertEquals(R.drawable.checkbox_off, switchArt(sos));
        type(sos, R.id.edit_sos1, "13911112222");
        // Spaces around the second number are trimmed before sending; the third field, left empty,
        // is sent as "".
        type(sos, R.id.edit_sos2, " 13922223333 ");
        click(sos, R.id.img_switch);
        send(sos, R.string.response_send_success);
        JsonObject sent = server.setting("863000000000101", "SendDevSOS");
        assertEquals("13911112222", sent.get("first_sim").getAsString());
        assertEquals("13922223333", sent.get("second_sim").getAsString());
        assertEquals("", sent.get("third_sim").getAsString());
        assertEquals("1", sent.get("type").getAsString());

        SOSActivity again = start(SOSActivity.class);
        assertEquals("13911112222", text(again, R.id.edit_sos1));
        assertEquals("13922223333", text(again, R.id.edit_sos2));
        assertEquals(R.drawable.checkbox_on, switchArt(again));
    }

    @Test
    public void credentialChecksKeepDateAndIntervalPerType() throws Exception {
        login("13700000011");
        onlineCar("863000000000111");
        CredentialCheckActivity check = start(CredentialCheckActivity.class);
        // Month 4 in the picker is shown as 05.
        pickDate(check, R.id.edit_next_date, 2026, 4, 20);
        assertEquals("2026-05-20", text(check, R.id.edit_next_date));
        type(check, R.id.edit_year, "2");
        click(check, R.id.img_switch);
        send(check, R.string.response_send_success);

        // Switching the check type clears the date field; each type keeps its own date and
        // interval.
        click(check, R.id.rb_driving_car);
        assertEquals("", text(check, R.id.edit_next_date));
        pickDate(check, R.id.edit_next_date, 2027, 0, 5);
        type(check, R.id.edit_year, "1");
        send(check, R.string.response_send_success);
        // server.setting returns the latest command for the function, here the second one with
        // nj_type "1".
        JsonObject sent = server.setting("863000000000111", "SetDevYearCheck");
        assertEquals("1", sent.get("nj_type").getAsString());
        assertEquals("2027-01-05", sent.get("next_time").getAsString());
        assertEquals("1", sent.get("interval_year").getAsString());

        CredentialCheckActivity again = start(CredentialCheckActivity.class);
        // Reopening shows the first type's kept date and interval by default.
        assertEquals("2026-05-20", text(again, R.id.edit_next_date));
        assertEquals("2", text(again, R.id.edit_year));
        click(again, R.id.rb_driving_car);
        assertEquals("2027-01-05", text(again, R.id.edit_next_date));
        assertEquals("1", text(again, R.id.edit_year));
        // rb_safety has nothing kept, so its interval field is empty.
        click(again, R.id.rb_safety);
        assertEquals("", text(again, R.id.edit_year));
        assertEquals(R.drawable.checkbox_on, switchArt(again));
    }

    @Test
    public void maintenanceIsSentKeptAndShownAgain() throws Exception {
        login("13700000012");
        onlineCar("863000000000121");
        MainTenanceActivity care = start(MainTenanceActivity.class);
        type(care, R.id.etMaintenanceDistance, "5000");
        type(care, R.id.etMaintenanceCycle, "6");
        pickDate(care, R.id.edit_start, 2026, 2, 1);
        click(care, R.id.img_switch);
        send(care, R.string.response_send_success);
        JsonObject sent = server.setting("863000000000121", "SetDevMaintain");
        assertEquals("5000", sent.get("miles").getAsString());
        assertEquals("6", sent.get("intervaltime").getAsString());
        assertEquals("2026-03-01", sent.get("start_time").getAsString());
        assertEquals("1", sent.get("status").getAsString());

        MainTenanceActivity again = start(MainTenanceActivity.class);
        assertEquals("5000", text(again, R.id.etMaintenanceDistance));
        assertEquals("6", text(again, R.id.etMaintenanceCycle));
        assertEquals("2026-03-01", text(again, R.id.edit_start));
        assertEquals(R.drawable.checkbox_on, switchArt(again));
    }

    @Test
    public void settingsCheckTheirInputBeforeSending() throws Exception {
        login("13700000013");
        onlineCar("863000000000131");

        JinTingShiJianActivity park = start(JinTingShiJianActivity.class);
        // An empty parking time gives Fill_interval; 0 and 601 give Fill_interval1, while 600
        // passed in the parking test.
        assertEquals(str(R.string.Fill_interval), toastOf(park, R.id.btn_confirm));
        type(park, R.id.edit_park, "0");
        assertEquals(str(R.string.Fill_interval1), toastOf(park, R.id.btn_confirm));
        type(park, R.id.edit_park, "601");
        assertEquals(str(R.string.Fill_interval1), toastOf(park, R.id.btn_confirm));

        JinXingShiJianActivity driving = start(JinXingShiJianActivity.class);
        // Clearing a time field is enough to block sending: start is checked before end.
        type(driving, R.id.edit_start, "");
        assertEquals(str(R.string.enter_starting_time), toastOf(driving, R.id.btn_confirm));
        type(driving, R.id.edit_start, "08:00");
        type(driving, R.id.edit_end, "");
        assertEquals(str(R.string.enter_end_time), toastOf(driving, R.id.btn_confirm));

        CredentialCheckActivity check = start(CredentialCheckActivity.class);
        // The checks run in order: next date first, then an empty interval (Fill_interval), then a
        // range check that rejects both 0 and 65535 (Fill_interval2).
        assertEquals(str(R.string.fill_next_time), toastOf(check, R.id.btn_confirm));
        type(check, R.id.edit_next_date, "2026-05-20");
        assertEquals(str(R.string.Fill_interval), toastOf(check, R.id.btn_confirm));
        type(check, R.id.edit_year, "0");
        assertEquals(str(R.string.Fill_interval2), toastOf(check, R.id.btn_confirm));
        type(check, R.id.edit_year, "65535");
        assertEquals(str(R.string.Fill_interval2), toastOf(check, R.id.btn_confirm));

        MainTenanceActivity care = start(MainTenanceActivity.class);
        // Maintenance checks run in order: mileage empty, mileage 0, cycle empty, cycle 65535,
        // then a missing start date.
        assertEquals(str(R.string.the_maintenance_mileage), toastOf(care, R.id.btn_confirm));
        type(care, R.id.etMaintenanceDistance, "0");
        assertEquals(str(R.string.the_maintenance_mileage1), toastOf(care, R.id.btn_confirm));
        type(care, R.id.etMaintenanceDistance, "100");
        assertEquals(str(R.string.fill_in_time_interval), toastOf(care, R.id.btn_confirm));
        type(care, R.id.etMaintenanceCycle, "65535");
        assertEquals(str(R.string.fill_in_time_interval1), toastOf(care, R.id.btn_confirm));
        type(care, R.id.etMaintenanceCycle, "3");
        assertEquals(str(R.string.enter_starting_time), toastOf(care, R.id.btn_confirm));

        // None of the rejected inputs reached the platform for this tracker.
        for (String func : new String[] {"SetDevStopCarAlarm", "SetDevForbiddingAlarm", "SetDevYearCheck", "SetDevMaintain"}) {
            assertNull(func, server.setting("863000000000131", func));
        }
    }

    @Test
    public void offlineOrRefusedCommandsAreNotKept() throws Exception {
        login("13700000014");
        // Bound but never reported, the tracker counts as offline: device_offline is shown and
        // nothing is kept, so a new screen is empty.
        Constants.CAR_ID = bind("863000000000141");   // never reported: offline
        SOSActivity sos = start(SOSActivity.class);
        type(sos, R.id.edit_sos1, "13911112222");
        send(sos, R.string.device_offline);
        assertEquals("", text(start(SOSActivity.class), R.id.edit_sos1));

        // An id that is not one of the account's trackers makes the platform refuse with
        // response_send_fail; again nothing is kept.
        Constants.CAR_ID = "999999";                  // not a tracker of this account
        JinTingShiJianActivity park = start(JinTingShiJianActivity.class);
        type(park, R.id.edit_park, "30");
        send(park, R.string.response_send_fail);
        assertEquals("", text(start(JinTingShiJianActivity.class), R.id.edit_park));
        assertNull(server.setting("863000000000141", "SendDevSOS"));
    }

    @Test
    public void keptSettingsAreOneRowPerCar() throws Exception {
        login("13700000015");
        String first = onlineCar("863000000000151");
        String second = bind("863000000000152");
        server.reportPosition("863000000000152", 22.5, 113.9, "0", "0");

        JinTingShiJianActivity park = start(JinTingShiJianActivity.class);
        type(park, R.id.edit_park, "15");
        send(park, R.string.response_send_success);
        SOSActivity sos = start(SOSActivity.class);
        type(sos, R.id.edit_sos1, "13911112222");
        send(sos, R.string.response_send_success);
        Constants.CAR_ID = second;
        JinTingShiJianActivity park2 = start(JinTingShiJianActivity.class);
        assertEquals("", text(park2, R.id.edit_park));
        type(park2, R.id.edit_park, "45");
        send(park2, R.string.response_send_success);

        // Reads the app's kept settings through its content provider, sorted by dev_id; the checks
        // expect the first bound tracker's id to sort first.
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Constants.DEV_SETTINGS_URI, null,
                null, null, "dev_id");
        try {
            // Two commands for the first car share one row and one for the second car makes
            // another, so there are 2 rows.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals(first, c.getString(c.getColumnIndex("dev_id")));
            assertEquals("15", c.getString(c.getColumnIndex("limit_stop_time")));
            assertEquals("13911112222", c.getString(c.getColumnIndex("sos_first")));
            c.moveToNext();
            assertEquals(second, c.getString(c.getColumnIndex("dev_id")));
            assertEquals("45", c.getString(c.getColumnIndex("limit_stop_time")));
            // The second car never got an SOS command, so its sos_first is "".
            assertEquals("", c.getString(c.getColumnIndex("sos_first")));
        } finally {
            // Closing in finally releases the cursor even when an assertion above fails.
            c.close();
        }
        Constants.CAR_ID = first;
        // Switching back to the first car shows its own kept value again.
        assertEquals("15", text(start(JinTingShiJianActivity.class), R.id.edit_park));
    }
}
