/*
 * Robolectric tests cover the main screen, the background alarm service TJBService and the alarm
 * query and record screens, using the platform `server` from AppTestBase. setUp fixes the default
 * time zone to GMT+08:00, clears the service's static alarm list and signs in a fresh account; the
 * After method restores the zone. The service is driven by advancing the main looper in 30-second
 * ticks and is observed through the broadcast intents the application sent, counted by action. Raw
 * JSON calls bind trackers and read back what the platform kept, and reflection reads the main
 * screen's private carLocation field.
 */
package com.nortaza.tjbnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.bean.AlarmLogResponse;
import com.nortaza.tjbnew.bean.CarLocationItem;
import com.nortaza.tjbnew.service.TJBService;
import com.nortaza.tjbnew.ui.view.SingleSelectionDialog;
import com.nortaza.tjbnew.utils.ConfigTools;
import com.nortaza.tjbnew.utils.Constants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

/** Issue 4: main screen (jobs 7), alarm service (8), alarm records (9). */
@RunWith(RobolectricTestRunner.class)
public class MainAndAlarmTest extends AppTestBase {

    /**
     * Static so the numbers keep rising across the per-test instances JUnit creates; each test
     * thus gets a new phone number and new IMEIs.
     */
    private static int accounts, trackers;
    /**
     * Saved by setUp so restoreZone can put the JVM default back for other test classes.
     */
    private TimeZone zone;
    private String user, token;

    @Before
    public void setUp() throws Exception {
        // the phone is in China, as the platform's dates are (GMT+08:00)
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+08:00"));
        // The service's static alarm list would otherwise carry alarms seen in an earlier test
        // into this one.
        TJBService.alarmList = null;
        // %04d pads the counter: the first account is "1390000" followed by "0001".
        user = String.format("1390000%04d", ++accounts);
        createAccount(user, "123456");
        token = signIn(user, "123456");
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    // ---- jobs ----

    @Test
    public void mainScreenLoadsCarsStartsServiceAndArmsDisarms() throws Exception {
        String imei = bindNew();
        server.reportPosition(imei, 22.54, 113.95, "30", "90");
        MainActivity a = start(MainActivity.class);
        // The main screen sets CAR_ID asynchronously once the car list arrives.
        waitFor(() -> !Constants.CAR_ID.isEmpty());
        TjbApp app = (TjbApp) a.getApplication();
        assertEquals(Constants.CAR_ID, app.getCarCodesStr());
        assertEquals(imei, app.getCarNameArray()[0]);
        assertEquals(imei, text(a, R.id.txt_title));
        // The current car's id is saved under the user's phone number as the key.
        assertEquals(Constants.CAR_ID, ConfigTools.getConfigValue(user, ""));
        // The main screen started TJBService with the current car id in the carcodestr extra.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(TJBService.class.getName(), service.getComponent().getClassName());
        assertEquals(Constants.CAR_ID, service.getStringExtra("carcodestr"));
        // Reads the screen's private carLocation by reflection; it is set once the position has
        // loaded.
        waitFor(() -> field(a, "carLocation") != null);

        // txt_duan asks with duan_content; confirming sends SetDevATAAndOil with params "Y1",
        // while img_jie sends "Y2".
        a.findViewById(R.id.txt_duan).performClick();
        confirmLatest(R.string.duan_content);
        waitForToast(R.string.setting_success);
        assertEquals("Y1", server.setting(imei, "SetDevATAAndOil").get("params").getAsString());
        a.findViewById(R.id.img_jie).performClick();
        confirmLatest(R.string.jie_content);
        // Toasts are not reset between the two commands, so the second answer is toast number 2.
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(a.getString(R.string.setting_success), lastToast());
        assertEquals("Y2", server.setting(imei, "SetDevATAAndOil").get("params").getAsString());
    }

    @Test
    public void carChoiceIsSavedAndKeptAcrossNewCarLists() throws Exception {
        String imeiA = bindNew(), imeiB = bindNew();
        MainActivity a = start(MainActivity.class);
        waitFor(() -> !Constants.CAR_ID.isEmpty());
        String idA = Constants.CAR_ID;
        assertEquals(imeiA, text(a, R.id.txt_title));

        a.findViewById(R.id.img_title_right).performClick();
        SingleSelectionDialog d = (SingleSelectionDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.select_car), ((TextView) d.findViewById(R.id.title)).getText().toString());
        ListView lv = (ListView) d.findViewById(R.id.lvListItem);
        assertEquals(2, lv.getCount());
        // The current car is checked in the picker, here the first one.
        assertEquals(0, lv.getCheckedItemPosition());
        // Choosing row 1 changes CAR_ID, the title and the saved id, and closes the dialog.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        String idB = Constants.CAR_ID;
        assertFalse(idA.equals(idB));
        assertEquals(imeiB, text(a, R.id.txt_title));
        assertEquals(idB, ConfigTools.getConfigValue(user, ""));
        assertFalse(d.isShowing());

        // a new car list (next opening) keeps the saved car
        Constants.CAR_ID = "";
        Constants.CAR_NUM = "";
        MainActivity b = start(MainActivity.class);
        waitFor(() -> !Constants.CAR_ID.isEmpty());
        assertEquals(idB, Constants.CAR_ID);
        assertEquals(imeiB, text(b, R.id.txt_title));
        b.findViewById(R.id.img_title_right).performClick();
        // The picker now checks position 1, the saved car.
        assertEquals(1, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvListItem)).getCheckedItemPosition());

        // the saved car is gone: the first car becomes current and is saved
        call("{\"func\":\"unBinding_device\",\"token\":\"" + token + "\",\"IMEI\":\"" + imeiB + "\"}");
        Constants.CAR_ID = "";
        MainActivity c = start(MainActivity.class);
        waitFor(() -> !Constants.CAR_ID.isEmpty());
        assertEquals(idA, Constants.CAR_ID);
        assertEquals(imeiA, text(c, R.id.txt_title));
        assertEquals(idA, ConfigTools.getConfigValue(user, ""));
    }

    @Test
    public void exitLogsOutAndExpiredTokenReturnsToLogin() throws Exception {
        MainActivity a = start(MainActivity.class);
        a.findViewById(R.id.img_back).performClick();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.exit_content), ((TextView) exit.findViewById(R.id.txt_content)).getText().toString());
        // Cancel only closes the exit dialog; the screen keeps running.
        exit.findViewById(R.id.txt_cancel).performClick();
        assertFalse(exit.isShowing());

        // The back key brings up the same exit question.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirmLatest(R.string.exit_content);
        Intent login = waitForStarted(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(a.isFinishing());
        assertEquals("", ConfigTools.getConfigValue("token", "x"));
        assertFalse(ConfigTools.getConfigValue("is_auto_login", true));
        // The platform no longer accepts the old token: it answers status_code "2".
        assertEquals("2", call("{\"func\":\"query_car_list\",\"token\":\"" + token + "\"}").getString("status_code"));

        // a token the platform no longer knows: the first answer (status 2) signs out the same way
        ConfigTools.setConfigValue("token", token);
        ConfigTools.setConfigValue("is_auto_login", true);
        MainActivity b = start(MainActivity.class);
        login = waitForStarted(b);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", ConfigTools.getConfigValue("token", "x"));
        assertFalse(ConfigTools.getConfigValue("is_auto_login", true));
    }

    @Test
    public void mainScreenOpensSettingsPersonalCentreAndTheChosenMap() throws Exception {
        MainActivity a = start(MainActivity.class);
        a.findViewById(R.id.img_setting).performClick();
        assertEquals(SettingActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.findViewById(R.id.txt_center).performClick();
        assertEquals(PersonalActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // Each case is mapType, language and expected screen: with -1 the language decides (CN or
        // EN), while a stored 1 or 0 wins over the language.
        Object[][] cases = {{-1, "CN", LocationActivity.class}, {-1, "EN", LocationGoogleActivity.class},
                {1, "EN", LocationActivity.class}, {0, "CN", LocationGoogleActivity.class}};
        for (Object[] c : cases) {
            ConfigTools.setConfigValue("mapType", (Integer) c[0]);
            ConfigTools.setConfigValue("LOCALE_LANGUAGE", (String) c[1]);
            // The location area is reached with a dispatched touch through the window rather than
            // performClick.
            tap(a, a.findViewById(R.id.layout_location));
            Intent i = shadowOf(a).getNextStartedActivity();
            assertNotNull("map " + c[0] + " " + c[1], i);
            assertEquals(((Class<?>) c[2]).getName(), i.getComponent().getClassName());
        }
    }

    @Test
    public void serviceNotifiesAlarmsAndStops() throws Exception {
        String imei = bindNew();
        MainActivity a = start(MainActivity.class);
        waitFor(() -> !Constants.CAR_ID.isEmpty());
        // The intent the main screen started is reused, so the service gets the same car id extra.
        Intent intent = shadowOf(a.getApplication()).getNextStartedService();
        // "3,8" reports two codes as one alarm; the returned id is checked later in the
        // notification's intent.
        String first = server.reportAlarm(imei, "3,8");
        ServiceController<TJBService> sc = Robolectric.buildService(TJBService.class, intent).create().startCommand(0, 1);
        NotificationManager nm = a.getSystemService(NotificationManager.class);

        // first poll: alarm broadcast with the last code; no notification until the day's alarms arrived
        waitFor(() -> count("alarm_car_action") == 1);
        assertEquals(1, count("alarm_id_action"));
        // ALARM_STATE carries the last code of "3,8", which is 8.
        assertEquals(8, last("alarm_id_action").getIntExtra("ALARM_STATE", -2));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());

        tick();
        waitFor(() -> count("alarm_car_action") == 2);
        assertEquals(2, count("alarm_id_action"));
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(a.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The text joins Prompt_text, the IMEI, the alarm's label, a newline and Alarm_time; only
        // its start is compared.
        String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        assertTrue(text, text.startsWith(a.getString(R.string.Prompt_text) + imei + a.getString(R.string.Overspeedalarm)
                + "\n" + a.getString(R.string.Alarm_time)));
        // Tapping the notification opens AlarmResultActivity with the alarm list; its first entry
        // is the reported alarm.
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(AlarmResultActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(first, ((ArrayList<AlarmLogResponse>) open.getSerializableExtra("alarm_result")).get(0).getAlarm_id());

        // the deal broadcast cancels the notification and queries again
        a.sendBroadcast(new Intent("deal_alarm_car_action"));
        // The wait expects two more car broadcasts after the deal broadcast, for a total of 4.
        waitFor(() -> count("alarm_car_action") == 4);
        assertNull(shadowOf(nm).getNotification(0));

        // same alarm id: third time still shown, fourth time silent; a new id is shown again
        tick();
        waitFor(() -> count("alarm_car_action") == 5);
        assertEquals(3, count("alarm_id_action"));
        // Cancelling everything lets the next poll prove silence by an empty notification list.
        nm.cancelAll();
        tick();
        waitFor(() -> count("alarm_car_action") == 6);
        assertEquals(3, count("alarm_id_action"));
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // Code "0" comes with a new alarm id, so it is broadcast again with ALARM_STATE 0.
        server.reportAlarm(imei, "0");
        tick();
        waitFor(() -> count("alarm_id_action") == 4);
        assertEquals(0, last("alarm_id_action").getIntExtra("ALARM_STATE", -2));

        // stopped: no more polling
        waitFor(() -> count("alarm_car_action") == 7);
        sc.destroy();
        server.reportAlarm(imei, "4");
        tick();
        tick();
        // After destroy, two more ticks and settling add no broadcasts, so the counts stay at 4
        // and 7.
        settle();
        assertEquals(4, count("alarm_id_action"));
        assertEquals(7, count("alarm_car_action"));
    }

    @Test
    public void runningServiceIsNotStartedAgain() throws Exception {
        bindNew();
        // The shadow ActivityManager reports TJBService as already running, so the main screen
        // must not start it.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(RuntimeEnvironment.getApplication(), TJBService.class);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class))
                .setServices(java.util.Collections.singletonList(running));
        MainActivity a = start(MainActivity.class);
        waitFor(() -> !Constants.CAR_ID.isEmpty());
        assertNull(shadowOf(a.getApplication()).getNextStartedService());
    }

    @Test
    public void serviceSignsInAgainEveryHalfHour() throws Exception {
        bindNew();
        MainActivity a = start(MainActivity.class);
        waitFor(() -> !Constants.CAR_ID.isEmpty());
        Robolectric.buildService(TJBService.class, shadowOf(a.getApplication()).getNextStartedService())
                .create().startCommand(0, 1);
        // 58 ticks of 30 s are 29 minutes; the token must still be the one from setUp.
        for (int i = 0; i < 58; i++) {
            tick();
        }
        settle();
        assertEquals(token, ConfigTools.getConfigValue("token", ""));
        tick();
        // The next tick makes the service sign in again and store a new token, which the platform
        // accepts with status "0".
        waitFor(() -> !token.equals(ConfigTools.getConfigValue("token", "")));
        assertEquals("0", call("{\"func\":\"query_car_list\",\"token\":\"" + ConfigTools.getConfigValue("token", "")
                + "\"}").getString("status_code"));
    }

    @Test
    public void alarmQueryByDatesOpensRecords() throws Exception {
        String imei = bindNew();
        String id = server.reportAlarm(imei, "9");
        Constants.CAR_ID = devId(imei);
        AlarmActivity a = start(AlarmActivity.class);
        // "Today" follows the default zone set in setUp; both date fields start on it.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        assertEquals(today, text(a, R.id.edit_start));
        assertEquals(today, text(a, R.id.edit_end));
        a.findViewById(R.id.btn_confirm).performClick();
        Intent result = waitForStarted(a);
        assertEquals(AlarmResultActivity.class.getName(), result.getComponent().getClassName());
        ArrayList<?> list = (ArrayList<?>) result.getSerializableExtra("alarm_result");
        assertEquals(1, list.size());
        assertEquals(id, ((AlarmLogResponse) list.get(0)).getAlarm_id());

        // both dates moved to yesterday with the pickers: nothing found
        String yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
        String[] ymd = yesterday.split("-");
        for (int field : new int[] {R.id.edit_start, R.id.edit_end}) {
            a.findViewById(field).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(yesterday, text(a, field));
        }
        a.findViewById(R.id.btn_confirm).performClick();
        // No alarms fall on yesterday, so Did_not_information is shown and no record screen
        // starts.
        waitForToast(R.string.Did_not_information);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void alarmRecordsShowDetailsAndDealOneAndAll() throws Exception {
        String imei = bindNew();
        String first = server.reportAlarm(imei, "3,8");
        String second = server.reportAlarm(imei, "12");
        AlarmResultActivity r = openRecords(imei);
        ListView lv = (ListView) r.findViewById(R.id.lv_method);
        assertEquals(2, lv.getCount());
        // Row 0 is the first reported alarm; its message is the label of its last code (8), row
        // 1's is that of code 12.
        assertEquals(r.getString(R.string.Overspeedalarm), rowText(lv, 0, R.id.tvAlarmMessage));
        assertEquals(r.getString(R.string.Alarm_remove), rowText(lv, 1, R.id.tvAlarmMessage));
        assertEquals(r.getString(R.string.Untreated), rowText(lv, 0, R.id.tvStatus));

        // details: the dialog's views tagged with the record's field names
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        View details = ShadowDialog.getLatestDialog().findViewById(R.id.result_dialog);
        assertEquals(imei, tagged(details, "dev_car_number"));
        // Every code gets its label followed by a comma, so "3,8" gives two labels and a trailing
        // comma.
        assertEquals(r.getString(R.string.Displacement_alarm) + "," + r.getString(R.string.Overspeedalarm) + ",",
                tagged(details, "alarm_values"));
        assertEquals(r.getString(R.string.Untreated), tagged(details, "alarm_status"));
        ShadowDialog.getLatestDialog().dismiss();

        // deal one with a remark; a new alarm comes meanwhile; the reloaded list shows it all
        String third = server.reportAlarm(imei, "7");
        lv.getChildAt(0).findViewById(R.id.tvStatus).performClick();
        AlertDialog deal = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) deal.findViewById(R.id.edit_password)).setText("checked");
        deal.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast(R.string.Deal_with_success);
        waitFor(() -> lv.getCount() == 3);
        assertEquals(r.getString(R.string.Has_been_processed), rowText(lv, 0, R.id.tvStatus));
        assertEquals(r.getString(R.string.Untreated), rowText(lv, 2, R.id.tvStatus));
        // The remark typed in the deal dialog is kept by the platform on the first alarm.
        assertEquals("checked", alarm(first).getString("alarm_remark"));

        // deal all: the untreated ones of the shown list, the handled one keeps its remark
        r.findViewById(R.id.txt_title_right).performClick();
        AlertDialog all = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) all.findViewById(R.id.edit_park)).setText("all seen");
        all.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "1".equals(alarm(second).getString("alarm_status")));
        assertEquals("all seen", alarm(third).getString("alarm_remark"));
        assertEquals("checked", alarm(first).getString("alarm_remark"));
        waitFor(() -> r.getString(R.string.Has_been_processed).equals(rowText(lv, 2, R.id.tvStatus)));
        r.findViewById(R.id.txt_title_right).performClick();
        // With every shown row handled, a second deal all only shows no_need_to_deal.
        waitForToast(R.string.no_need_to_deal);

        // opened without records: nothing to deal
        AlarmResultActivity none = start(AlarmResultActivity.class);
        ShadowToast.reset();
        none.findViewById(R.id.txt_title_right).performClick();
        assertEquals(none.getString(R.string.no_need_to_deal), lastToast());
    }

    @Test
    public void armRefusedForOfflineTrackerAndFailedCommand() throws Exception {
        String imei = bindNew();
        long now = System.currentTimeMillis();
        // A report 21 minutes old counts as offline, so arming is refused with device_offline and
        // nothing reaches the platform.
        server.reportPosition(imei, 22.5, 113.9, "0", "0", now - 21 * 60000L);
        MainActivity a = start(MainActivity.class);
        waitFor(() -> field(a, "carLocation") != null);
        a.findViewById(R.id.img_duan).performClick();
        confirmLatest(R.string.duan_content);
        assertEquals(a.getString(R.string.device_offline), lastToast());
        assertNull(server.setting(imei, "SetDevATAAndOil"));

        // a report 19 minutes old arrives with the next minute's poll: online
        server.reportPosition(imei, 22.5, 113.9, "0", "0", now - 19 * 60000L);
        // Advancing 60 s runs the main screen's next minute poll, which picks up the 19-minute-old
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // gps_online "0" is what marks the car online here.
        waitFor(() -> "0".equals(((CarLocationItem) field(a, "carLocation")).getGps_online()));
        a.findViewById(R.id.img_duan).performClick();
        confirmLatest(R.string.duan_content);
        waitForToast(R.string.setting_success);
        assertEquals("Y1", server.setting(imei, "SetDevATAAndOil").get("params").getAsString());

        // the car was unbound elsewhere: the platform refuses
        call("{\"func\":\"unBinding_device\",\"token\":\"" + token + "\",\"IMEI\":\"" + imei + "\"}");
        a.findViewById(R.id.img_jie).performClick();
        confirmLatest(R.string.jie_content);
        waitForToast(R.string.setting_fail);
    }

    @Test
    public void noCarClearsTheCarState() throws Exception {
        // State left from an earlier car; an account without trackers must clear all of it.
        Constants.CAR_ID = "1001";
        Constants.Dev_SN = "860000000000000";
        ConfigTools.setConfigValue(user, "1001");
        MainActivity a = start(MainActivity.class);
        waitFor(() -> Constants.CAR_ID.isEmpty());
        // With no car, Dev_SN becomes "0", the saved id becomes "" and the app's car list is null.
        assertEquals("0", Constants.Dev_SN);
        assertEquals("", ConfigTools.getConfigValue(user, "x"));
        assertNull(((TjbApp) a.getApplication()).getList());
        assertEquals(a.getString(R.string.main_page), text(a, R.id.txt_title));
        // Both the car picker and the arm command answer car_list_null instead of acting.
        a.findViewById(R.id.img_title_right).performClick();
        assertEquals(a.getString(R.string.car_list_null), lastToast());
        a.findViewById(R.id.txt_duan).performClick();
        confirmLatest(R.string.duan_content);
        assertEquals(a.getString(R.string.car_list_null), lastToast());
    }

    // ---- helpers ----

    private String bindNew() throws Exception {
        // %07d pads the counter into a 15-digit IMEI, the first being "86000000" followed by
        // "0000001".
        String imei = String.format("86000000%07d", ++trackers);
        // status_code "0" is the platform's success answer to the binding.
        assertEquals("0", call("{\"func\":\"binding_device\",\"token\":\"" + token + "\",\"IMEI\":\"" + imei + "\"}")
                .getString("status_code"));
        return imei;
    }

    private String devId(String imei) throws Exception {
        JSONArray cars = call("{\"func\":\"query_car_list\",\"token\":\"" + token + "\"}").getJSONArray("data");
        for (int i = 0; i < cars.length(); i++) {
            // Returns the dev_id of the car whose dev_SN matches; with no match the AssertionError
            // fails the test.
            if (imei.equals(cars.getJSONObject(i).getString("dev_SN"))) return cars.getJSONObject(i).getString("dev_id");
        }
        throw new AssertionError(imei);
    }

    /** The alarm as the platform keeps it now. */
    private JSONObject alarm(String id) throws Exception {
        JSONArray cars = call("{\"func\":\"query_car_list\",\"token\":\"" + token + "\"}").getJSONArray("data");
        // Queries the alarms of the first car in the list only, over a date range wide enough for
        // any report; dev_id_arr ends with a comma.
        JSONArray list = call("{\"func\":\"query_dev_alarminfo\",\"token\":\"" + token + "\",\"dev_id_arr\":\""
                + cars.getJSONObject(0).getString("dev_id") + ",\",\"startime\":\"2000-01-01\",\"endtime\":\"2999-01-01\"}")
                .getJSONArray("data");
        for (int i = 0; i < list.length(); i++) {
            if (id.equals(list.getJSONObject(i).getString("alarm_id"))) return list.getJSONObject(i);
        }
        // An unknown alarm id fails the test instead of returning null.
        throw new AssertionError(id);
    }

    /** Today's records of the car as AlarmActivity opens them. */
    private AlarmResultActivity openRecords(String imei) throws Exception {
        Constants.CAR_ID = devId(imei);
        AlarmActivity a = start(AlarmActivity.class);
        a.findViewById(R.id.btn_confirm).performClick();
        // The records screen is built from the intent AlarmActivity started, so it gets the
        // queried alarm list.
        AlarmResultActivity r = Robolectric.buildActivity(AlarmResultActivity.class, waitForStarted(a)).setup().get();
        assertEquals(r.getString(R.string.alarm_record_list), text(r, R.id.txt_title));
        return r;
    }

    private static String rowText(ListView lv, int row, int id) {
        // populateItems lays out the list's children so getChildAt returns real rows, unlike
        // adapter-built rows that are not attached.
        shadowOf(lv).populateItems();
        return ((TextView) lv.getChildAt(row).findViewById(id)).getText().toString();
    }

    private static String tagged(View root, String tag) {
        // Finds the view by the tag set on it, which is a record field name such as alarm_status.
        return ((TextView) root.findViewWithTag(tag)).getText().toString();
    }


    /** Confirms the latest message dialog (dialog_message) after checking its text. */
    private static void confirmLatest(int content) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Compares the content text first, so a wrong or stale dialog fails before anything is
        // confirmed.
        assertEquals(RuntimeEnvironment.getApplication().getString(content),
                ((TextView) d.findViewById(R.id.txt_content)).getText().toString());
        d.findViewById(R.id.txt_confirm).performClick();
    }

    /** A finger down and up on the view, through the window. */
    private static void tap(Activity a, View v) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        // The touch lands at the view's centre, in window coordinates from getLocationInWindow.
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event is stamped 50 ms after the down event, so the pair forms one short tap.
        a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The service's next 30 s poll. */
    private static void tick() {
        // 30 s of looper time is one service poll interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
    }

    private static void settle() throws Exception {
        // 50 rounds of idling and a 10 ms sleep, about half a second, let background work post its
        // results to the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static int count(String action) {
        int n = 0;
        // Counts every broadcast the application sent with this action since the test began.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) n++;
        }
        return n;
    }

    private static Intent last(String action) {
        Intent found = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Keeps overwriting found, so it ends with the latest matching broadcast or stays
            // null.
            if (action.equals(i.getAction())) found = i;
        }
        return found;
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not its superclasses; a missing
        // field throws.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
