/*
 * Robolectric tests that drive the AMap and Google map screens against a fake platform and read
 * back what each map draws. A test binds trackers to an account with bindNew, reports positions
 * through server, then calls openMain so that Constants.CAR_ID holds the current car before any
 * map screen is built. Each screen is then built, the test waits for its first marker, and shown()
 * turns the map's markers, lines, circles and camera into the same plain arrays for both map
 * libraries. Network answers come from Volley, so settle() must run before the looper is idled;
 * otherwise an assertion can see a map that has not been updated yet.
 */
package com.nortaza.tjbnew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.GoogleMap;
import com.google.gson.JsonObject;
import com.nortaza.tjbnew.app.TjbApp;
import com.nortaza.tjbnew.utils.Constants;
import com.nortaza.tjbnew.utils.GPSUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TimeZone;

/** Issue 6: map position, live track, history (AMap and Google) and the geofence screens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MapTest extends AppTestBase {

    /**
     * Both location screens run the same steps and must draw the same things, so each check is
     * written once and repeated for each screen.
     */
    private static final List<Class<? extends Activity>> LOCATION_SCREENS = List.of(LocationActivity.class, LocationGoogleActivity.class);
    /**
     * These are static so they keep counting across test instances and every account and IMEI is
     * new. For example, the first bindNew formats accounts 1 into user "13700000001" and trackers
     * 1 into IMEI "866000000000001".
     */
    private static int accounts, trackers;
    /**
     * Each test method runs on a new instance, so this starts as null. bindNew creates an account
     * only while it is null, which puts every tracker bound within one test on one account.
     */
    private String token;

    // ---- jobs ----

    @Test
    public void positionShowsCarWindowAndMapControls() throws Exception {
        // a1 is the car the screen opens on. a2 is reported far to the south-east and is only
        // chosen later through the car button.
        String a1 = bindNew(), a2 = bindNew();
        // The arguments are IMEI, WGS-84 latitude and longitude, speed and course. A course of 100
        // falls in the east band and 200 falls in the south band.
        server.reportPosition(a1, 39.9087, 116.3975, "36", "100");
        server.reportPosition(a2, 31.2304, 121.4737, "0", "200");
        openMain();
        for (Class<? extends Activity> cls : LOCATION_SCREENS) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
            Activity a = c.get();
            // The marker only appears after the screen's first position request has been answered,
            // so the check waits for it.
            waitFor(() -> shown(a).markers.size() == 1);
            // Both screens shift a reported GPS position inside China to GCJ-02, so the car is
            // expected at the converted point rather than at the raw one.
            double[] car = GPSUtil.gps84_To_Gcj02(39.9087, 116.3975);
            Shown s = shown(a);
            assertNear(car, s.markers.get(0));
            assertNear(car, s.camera);
            // The screen opens on the car at zoom 13. The plus and minus buttons below then step
            // it by one level each: 13+1 = 14, and 14-2 = 12.
            assertEquals(13, s.camera[2], 0);
            assertEquals(a1, text(a, R.id.txt_window_sn));
            assertEquals(str(R.string.status) + str(R.string.online), text(a, R.id.txt_window_status));
            assertEquals(str(R.string.speed) + "36" + str(R.string.speed_unit), text(a, R.id.txt_window_speed));
            assertEquals(str(R.string.direction) + str(R.string.direction_e), text(a, R.id.txt_window_direction));

            // no address service here: AMap's geocoder answers with a failure, Android's with no address
            if (a instanceof LocationActivity) {
                // The AMap screen shows nothing once the failed geocode has been answered.
                // settle() is needed so the answer has actually arrived before the text is read.
                settle();
                assertEquals("", text(a, R.id.txt_window_address));
            } else {
                waitFor(() -> "No address found".equals(text(a, R.id.txt_window_address)));
            }
            click(a, R.id.img_jia);
            assertEquals(14, shown(a).camera[2], 0);
            click(a, R.id.img_jian);
            click(a, R.id.img_jian);
            assertEquals(12, shown(a).camera[2], 0);

            // Choosing a type in the map-type dialog closes the dialog. Both map libraries number
            // normal as 1 and satellite as 2, which is why one check covers both screens.
            click(a, R.id.img_map);
            Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(R.id.img_map_satellite).performClick();
            assertFalse(d.isShowing());
            assertEquals(2, shown(a).mapType);
            click(a, R.id.img_map);
            ShadowDialog.getLatestDialog().findViewById(R.id.img_map_normal).performClick();
            assertEquals(1, shown(a).mapType);

            // "my location" waits for the phone's fix; the Google screen shifts it to GCJ-02 like the cars
            click(a, R.id.img_my);
            // No phone position has arrived yet, so the my-location button leaves the camera on
            // the car.
            assertNear(car, shown(a).camera);
            fix(a, 22.5431, 114.0579);
            // The AMap screen is expected to draw the phone's position exactly as delivered, while
            // the Google screen converts it. The phone marker is added after the car marker, so it
            // is the second marker.
            double[] me = a instanceof LocationActivity ? new double[] {22.5431, 114.0579} : GPSUtil.gps84_To_Gcj02(22.5431, 114.0579);
            assertNear(me, shown(a).markers.get(1));
            click(a, R.id.img_my);
            assertNear(me, shown(a).camera);

            // the car button switches car: its marker, window and reporting interval
            click(a, R.id.img_car);
            // The car list dialog lists the account's trackers in binding order. Row 1 is
            // therefore a2.
            ListView lv = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvListItem);
            lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
            s = shown(a);
            // The marker for the newly chosen car is the last one added.
            assertNear(GPSUtil.gps84_To_Gcj02(31.2304, 121.4737), s.markers.get(s.markers.size() - 1));
            assertEquals(a2, text(a, R.id.txt_window_sn));
            assertEquals(str(R.string.direction) + str(R.string.direction_s), text(a, R.id.txt_window_direction));
            // Choosing a car asks the platform to report every 30 s. The setting appears only once
            // that request has been answered, so the check waits for it.
            waitFor(() -> server.setting(a2, "DevTrack") != null);
            assertEquals("30", server.setting(a2, "DevTrack").get("interval_seconds").getAsString());
            // Each screen is torn down before the next class runs, so its timers and listeners
            // cannot touch the next screen's map.
            c.pause().stop().destroy();
        }
    }

    @Test
    public void liveTrackSendsTrackIntervalAndDrawsThePath() throws Exception {
        String imei = bindNew();
        server.reportPosition(imei, 39.90, 116.40, "40", "0");
        openMain();
        for (Class<? extends Activity> cls : LOCATION_SCREENS) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
            Activity a = c.get();
            waitFor(() -> shown(a).markers.size() == 1);
            // This is already the GCJ-02 point, so the line points can be compared with it
            // directly.
            double[] from = shown(a).markers.get(0);

            // the track tab starts the line at the car and polls at once (adding the same point again)
            click(a, R.id.layout_track);
            settle();
            assertEquals("5", server.setting(imei, "DevTrack").get("interval_seconds").getAsString());
            assertEquals("1000", server.setting(imei, "DevTrack").get("interval_times").getAsString());
            Shown s = shown(a);
            assertEquals(1, s.lines.size());
            assertEquals(2, s.lines.get(0).size());
            assertNear(from, s.lines.get(0).get(0));
            assertNear(from, s.lines.get(0).get(1));

            // the next position arrives with the 5 s poll and extends the line
            double lat = from[0] + 0.002;
            server.reportPosition(imei, lat, 116.401, "45", "10");
            // Moving the main looper's clock on by 5 s fires the track poll. settle() then waits
            // for its answer.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settle();
            double[] to = GPSUtil.gps84_To_Gcj02(lat, 116.401);
            assertEquals(3, shown(a).lines.get(0).size());
            assertNear(to, shown(a).lines.get(0).get(2));
            assertNear(to, shown(a).markers.get(0));
            // The live line is expected in red here, with the new point reported at a speed of 45.
            assertEquals(a.getColor(R.color.line_red), (int) shown(a).colors.get(0));

            // the monitor tab sets the interval back and drops the line
            click(a, R.id.layout_monitor);
            // Leaving track mode sends the 30 s interval with 0 repeats. The check waits because
            // that request goes out asynchronously.
            waitFor(() -> "30".equals(server.setting(imei, "DevTrack").get("interval_seconds").getAsString()));
            assertEquals("0", server.setting(imei, "DevTrack").get("interval_times").getAsString());
            assertTrue(shown(a).lines.isEmpty());
            assertEquals(1, shown(a).markers.size());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void historyDrawsTheChosenDayAndCancelClearsIt() throws Exception {
        // These reports fix which points the history keeps. X has speed 0 and is dropped, and B
        // and M lie straight on the A-C leg and are dropped, so A, C, D and E remain. Reports from
        // outside the chosen day are not shown.
        String imei = bindNew();
        // 2024-03-05: east from A past a stop (X) and two points straight on (B, M) to C, then north to D
        // and north-east to E; one report the day before and one the day after
        Object[][] day = {{"2024-03-04 23:59:59", 39.95, 116.45, "50"}, {"2024-03-05 08:00:00", 39.90, 116.40, "20"},
                {"2024-03-05 08:01:00", 39.90, 116.405, "0"}, {"2024-03-05 08:02:00", 39.90, 116.41, "50"},
                {"2024-03-05 08:03:00", 39.90, 116.42, "70"}, {"2024-03-05 08:04:00", 39.90, 116.43, "80"},
                {"2024-03-05 08:05:00", 39.91, 116.43, "100"}, {"2024-03-05 08:06:00", 39.92, 116.44, "130"},
                {"2024-03-06 00:00:00", 39.95, 116.45, "50"}};
        report(imei, day);
        server.reportPosition(imei, 39.93, 116.46, "10", "0");
        openMain();
        // The kept points after conversion give three segments, A-C, C-D and D-E, coloured by the
        // speed at each segment's end: 80 gives blue, 100 gives red and 130 gives black.
        double[][] kept = {gcj(39.90, 116.40), gcj(39.90, 116.43), gcj(39.91, 116.43), gcj(39.92, 116.44)};
        int[] colors = {R.color.line_blue, R.color.line_red, R.color.line_black};
        for (Class<? extends Activity> cls : LOCATION_SCREENS) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
            Activity a = c.get();
            waitFor(() -> shown(a).markers.size() == 1);
            click(a, R.id.layout_history);
            assertEquals(View.VISIBLE, a.findViewById(R.id.layout_history_select).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.layout_speed).getVisibility());
            // Opening the history tab clears the live car marker until a trace is loaded.
            assertTrue(shown(a).markers.isEmpty());

            pickDate(a, "2024-03-05");
            click(a, R.id.txt_get_history);
            waitFor(() -> shown(a).lines.size() == 3);
            Shown s = shown(a);
            // The trace gets a start marker and an end marker, and the camera is moved to the
            // start.
            assertEquals(2, s.markers.size());
            assertNear(kept[0], s.markers.get(0));
            assertNear(kept[3], s.markers.get(1));
            for (int i = 0; i < 3; i++) {
                assertNear(kept[i], s.lines.get(i).get(0));
                assertNear(kept[i + 1], s.lines.get(i).get(1));
                assertEquals(a.getColor(colors[i]), (int) s.colors.get(i));
            }
            assertNear(kept[0], s.camera);

            // back from the monitor tab the trace is drawn again; cancel drops it for good
            click(a, R.id.layout_monitor);
            assertTrue(shown(a).lines.isEmpty());
            click(a, R.id.layout_history);
            assertEquals(3, shown(a).lines.size());
            assertEquals(2, shown(a).markers.size());
            // Cancel discards the stored trace itself. Switching tabs afterwards therefore brings
            // nothing back.
            click(a, R.id.txt_cancel);
            assertTrue(shown(a).lines.isEmpty() && shown(a).markers.isEmpty());
            click(a, R.id.layout_monitor);
            click(a, R.id.layout_history);
            assertTrue(shown(a).lines.isEmpty() && shown(a).markers.isEmpty());
            c.pause().stop().destroy();
        }
    }

    @Test
    public void fenceIsPlacedSentShownAgainAndRemoved() throws Exception {
        String imei = bindNew();
        server.reportPosition(imei, 39.9087, 116.3975, "0", "0");
        openMain();
        // The fence screens show the car converted to GCJ-02, just like the location screens.
        double[] car = gcj(39.9087, 116.3975);
        for (Class<? extends Activity> cls : List.of(FenceActivity.class, FenceGoogleActivity.class)) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
            Activity a = c.get();
            waitFor(() -> shown(a).markers.size() == 1);
            settle();
            Shown s = shown(a);
            assertNear(car, s.markers.get(0));
            assertNear(car, s.camera);
            assertTrue(s.circles.isEmpty());
            // Pressing confirm before any centre has been placed only shows a prompt, and nothing
            // is sent.
            click(a, R.id.btn_confirm);
            assertEquals(str(R.string.fence_center), lastToast());

            // a tap on the map puts the centre there; the radius buttons grow it by 100 m a step
            double[] centre = tapMap(a, 100, 80);
            s = shown(a);
            assertEquals(1, s.circles.size());
            assertNear(centre, s.circles.get(0));
            assertEquals(200, s.circles.get(0)[2], 0);
            assertEquals(str(R.string.range) + "200" + str(R.string.m), text(a, R.id.txt_curr_wei));
            // Three steps of 100 m take the radius to 500. The seek bar holds the radius minus
            // 200, so its progress is 300.
            for (int i = 0; i < 3; i++) click(a, R.id.img_wei_jia);
            assertEquals(500, shown(a).circles.get(0)[2], 0);
            assertEquals(300, ((SeekBar) a.findViewById(R.id.seek_weilan)).getProgress());
            // The in switch is sent as modeltype 2, as the check on the sent setting shows.
            click(a, R.id.img_switch_in);
            assertSwitches(a, R.id.img_switch_in);

            // The success toast starts with the fence method name followed by the success text.
            // The sent command carries cwType 1 for setting a fence.
            click(a, R.id.btn_confirm);
            waitFor(() -> lastToast().startsWith(str(R.string.method_fence) + str(R.string.response_send_success)));
            JsonObject sent = server.setting(imei, "SendDevCircleFence");
            assertEquals(1, sent.get("cwType").getAsInt());
            assertEquals(500, sent.get("radius").getAsInt());
            assertEquals(2, sent.get("modeltype").getAsInt());
            // The screen sends the centre back in WGS-84, so the expected values are the GCJ-02
            // tap point converted back.
            double[] wgs = GPSUtil.gcj02_To_Gps84(centre[0], centre[1]);
            assertEquals(wgs[0], sent.get("lat").getAsDouble(), 1e-9);
            assertEquals(wgs[1], sent.get("lng").getAsDouble(), 1e-9);
            c.pause().stop().destroy();

            // reopened, the screen shows the stored fence
            c = Robolectric.buildActivity(cls).setup();
            Activity b = c.get();
            waitFor(() -> shown(b).markers.size() == 1);
            s = shown(b);
            assertEquals(1, s.circles.size());
            assertEquals(centre[0], s.circles.get(0)[0], 3e-5);
            assertEquals(centre[1], s.circles.get(0)[1], 3e-5);
            assertEquals(500, s.circles.get(0)[2], 0);
            assertEquals(str(R.string.range) + "500" + str(R.string.m), text(b, R.id.txt_curr_wei));
            assertSwitches(b, R.id.img_switch_in);

            // Closing sends cwType 0 and leaves the platform with no stored fence. The raw
            // GetDevCircleFence call checks that store directly.
            click(b, R.id.btn_close);
            waitFor(() -> lastToast().startsWith(str(R.string.method_fence_close) + str(R.string.response_send_success)));
            assertEquals(0, server.setting(imei, "SendDevCircleFence").get("cwType").getAsInt());
            assertEquals(0, call("{\"func\":\"GetDevCircleFence\",\"token\":\"" + token + "\",\"dev_id\":\"" + Constants.CAR_ID
                    + "\"}").getJSONArray("data").length());
            c.pause().stop().destroy();

            // A third opening must draw no circle. settle() lets the fence query answer before
            // this is checked.
            c = Robolectric.buildActivity(cls).setup();
            Activity d = c.get();
            waitFor(() -> shown(d).markers.size() == 1);
            settle();
            assertTrue(shown(d).circles.isEmpty());
            c.pause().stop().destroy();
        }
    }

    // ---- rules ----

    @Test
    public void infoWindowShowsStatusAndDirectionBands() throws Exception {
        String imei = bindNew();
        // The sixth argument is the report time. 25 minutes in the past is expected to show the
        // car as offline.
        server.reportPosition(imei, 39.90, 116.40, "12", "10", System.currentTimeMillis() - 25 * 60000);
        openMain();
        LocationActivity a = Robolectric.buildActivity(LocationActivity.class).setup().get();
        waitFor(() -> shown(a).markers.size() == 1);
        assertEquals(str(R.string.status) + str(R.string.offline), text(a, R.id.txt_window_status));
        // course bands [315,45) north, [45,135) east, [135,225) south, [225,315) west; other values, or none, keep the last
        String[][] cases = {{"0", "n"}, {"44.9", "n"}, {"45", "e"}, {"134.9", "e"}, {"135", "s"}, {"224.9", "s"},
                {"225", "w"}, {"314.9", "w"}, {"315", "n"}, {"359.9", "n"}, {"225", "w"}, {"360", "w"}, {"-1", "w"}, {"", "w"}};
        for (String[] k : cases) {
            server.reportPosition(imei, 39.90, 116.40, "12", k[0]);
            // Each new report is only picked up by the screen's 30 s poll, so poll() is required
            // before reading the window.
            poll();
            // The band letter is turned into the string id for direction_n, direction_e,
            // direction_s or direction_w. The course is passed as the assertion message so that a
            // failure names the case.
            int dir = a.getResources().getIdentifier("direction_" + k[1], "string", a.getPackageName());
            assertEquals(k[0], str(R.string.direction) + str(dir), text(a, R.id.txt_window_direction));
        }
        // The polled reports are current, so the status turns online.
        assertEquals(str(R.string.status) + str(R.string.online), text(a, R.id.txt_window_status));
        assertNear(gcj(39.90, 116.40), shown(a).markers.get(0));
        // a fix that is not from GPS (status 8: base stations) is drawn as it came
        get("/tracker/position?imei=" + imei + "&lat=39.95&lng=116.45&speed=0&course=0&status=8");
        poll();
        assertNear(new double[] {39.95, 116.45}, shown(a).markers.get(0));
    }

    @Test
    public void googleMapBearsACarWithNoCourseAndALostLocationService() throws Exception {
        String imei = bindNew();
        // An empty course string is reported, and the Google screen then leaves the direction line
        // empty.
        server.reportPosition(imei, 39.90, 116.40, "12", "");
        openMain();
        LocationGoogleActivity a = Robolectric.buildActivity(LocationGoogleActivity.class).setup().get();
        waitFor(() -> shown(a).markers.size() == 1);
        // the car's window opens with no direction
        assertEquals(imei, text(a, R.id.txt_window_sn));
        assertEquals("", text(a, R.id.txt_window_direction));
        // the phone's location service drops: the client is no longer connected when it tells the screen
        Field f = LocationGoogleActivity.class.getDeclaredField("mLocationClient");
        f.setAccessible(true);
        ((LocationClient) f.get(a)).disconnect();
        a.onDisconnected();
        assertFalse(a.isFinishing());
    }

    @Test
    public void historyKeepsOnePointPerClusterAndColoursBySpeedBand() throws Exception {
        // no car yet: history and the car button say so
        bindNothing();
        // bindNothing leaves the account without a tracker. Both history and the car button must
        // then report an empty car list. The toast is reset between them so that the second check
        // sees the car button's toast.
        LocationGoogleActivity none = Robolectric.buildActivity(LocationGoogleActivity.class).setup().get();
        click(none, R.id.layout_history);
        click(none, R.id.txt_get_history);
        assertEquals(str(R.string.car_list_null), lastToast());
        ShadowToast.reset();
        click(none, R.id.img_car);
        assertEquals(str(R.string.car_list_null), lastToast());

        String imei = bindNew();
        // 2024-03-07: a staircase (turning 90 degrees each point) with speeds on the band edges, and off
        // it (so the turn filter would keep them) a crawl at 0.9 km/h and a fix flagged invalid;
        // 2024-03-08: twelve points within a few metres
        String[] speeds = {"10", "30", "31", "60", "61", "90", "91", "120", "121"};
        List<Object[]> day = new ArrayList<>();
        for (int i = 0; i < speeds.length; i++) {
            // Point i lies at ((i/2), ((i+1)/2)) steps of 0.001 degrees, using integer division.
            // This gives (0,0), (0,1), (1,1), (1,2) and so on, alternating east and north with a
            // 90 degree turn at every point.
            day.add(new Object[] {String.format("2024-03-07 09:%02d:00", i), 39.90 + (i / 2) * 0.001, 116.40 + ((i + 1) / 2) * 0.001, speeds[i]});
        }
        // This crawl sits off the staircase, so only its speed can drop it.
        day.add(new Object[] {"2024-03-07 09:03:30", 39.9015, 116.4025, "0.9"});
        get("/tracker/position?imei=" + imei + "&lat=39.9025&lng=116.4035&speed=50&valid=0&time=2024-03-07%2009:05:30");
        for (int i = 0; i < 12; i++) {
            // Each step here is 0.00005 degrees, about 5 m, so twelve points cover only a few
            // metres.
            day.add(new Object[] {String.format("2024-03-08 09:%02d:00", i), 39.90 + (i / 2) * 0.00005, 116.40 + ((i + 1) / 2) * 0.00005, "20"});
        }
        report(imei, day.toArray(new Object[0][]));
        server.reportPosition(imei, 39.93, 116.46, "10", "0");
        openMain();
        LocationGoogleActivity a = Robolectric.buildActivity(LocationGoogleActivity.class).setup().get();
        waitFor(() -> shown(a).markers.size() == 1);
        click(a, R.id.layout_history);

        pickDate(a, "2024-03-07");
        click(a, R.id.txt_get_history);
        // Nine staircase points give eight segments, so the crawl and the invalid report were left
        // out.
        waitFor(() -> shown(a).lines.size() == 8);
        int[] bands = {R.color.line_green, R.color.line_violet, R.color.line_violet, R.color.line_blue, R.color.line_blue,
                R.color.line_red, R.color.line_red, R.color.line_black};
        for (int i = 0; i < bands.length; i++) {
            assertEquals("segment " + i, a.getColor(bands[i]), (int) shown(a).colors.get(i));
        }

        pickDate(a, "2024-03-08");
        click(a, R.id.txt_get_history);
        waitFor(() -> shown(a).lines.size() == 2);
        Shown s = shown(a);
        // Of the twelve close points, the trace keeps the first, point 10 at (5,5) steps and point
        // 11 at (5,6) steps. That gives two lines, with the end marker on point 11.
        assertNear(gcj(39.90, 116.40), s.markers.get(0));
        assertNear(gcj(39.90 + 5 * 0.00005, 116.40 + 6 * 0.00005), s.markers.get(1));
        assertNear(gcj(39.90 + 5 * 0.00005, 116.40 + 5 * 0.00005), s.lines.get(0).get(1));

        pickDate(a, "2024-03-09");
        click(a, R.id.txt_get_history);
        // A day with no reports ends in the no-information toast and draws no lines.
        waitForToast(R.string.Did_not_information);
        assertTrue(shown(a).lines.isEmpty());
    }

    @Test
    public void historyDrawsPointsOfUnknownSpeedAndReportsAFailedQuery() throws Exception {
        String imei = bindNew();
        // 2024-03-10: east, then north at a point whose speed is not known
        report(imei, new Object[][] {{"2024-03-10 08:00:00", 39.90, 116.40, "20"}, {"2024-03-10 08:01:00", 39.90, 116.41, ""},
                {"2024-03-10 08:02:00", 39.91, 116.41, "50"}});
        server.reportPosition(imei, 39.93, 116.46, "10", "0");
        openMain();
        for (Class<? extends Activity> cls : LOCATION_SCREENS) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
            Activity a = c.get();
            waitFor(() -> shown(a).markers.size() == 1);
            click(a, R.id.layout_history);
            pickDate(a, "2024-03-10");
            click(a, R.id.txt_get_history);
            waitFor(() -> shown(a).lines.size() == 2);
            assertEquals(a.getColor(R.color.line_green), (int) shown(a).colors.get(0));
            assertEquals(a.getColor(R.color.line_violet), (int) shown(a).colors.get(1));

            // with the platform out of reach the wait ends in a message
            String uri = Constants.NEW_SERVER_URI;
            // Port 1 on the loopback address refuses the connection, so the history query fails.
            // The progress dialog must close, and the URI is put back before the next screen runs.
            Constants.NEW_SERVER_URI = "http://127.0.0.1:1/DomainHandle.ashx?data=";
            ShadowToast.reset();
            click(a, R.id.txt_get_history);
            waitForToast(R.string.response_send_fail);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            Constants.NEW_SERVER_URI = uri;
            c.pause().stop().destroy();
        }
    }

    @Test
    public void fenceRadiusStaysWithinBoundsAndOneSendRunsAtATime() throws Exception {
        String imei = bindNew();
        server.reportPosition(imei, 39.9087, 116.3975, "0", "0");
        openMain();
        // a fence that another phone stored on the platform
        assertEquals("0", call("{\"func\":\"SendDevCircleFence\",\"token\":\"" + token + "\",\"dev_id\":\"" + Constants.CAR_ID
                + "\",\"cwType\":1,\"modeltype\":3,\"radius\":1900,\"lat\":39.91,\"lng\":116.41}").getString("status_code"));
        FenceActivity a = Robolectric.buildActivity(FenceActivity.class).setup().get();
        waitFor(() -> shown(a).circles.size() == 1 && shown(a).markers.size() == 1);
        Shown s = shown(a);
        assertNear(gcj(39.91, 116.41), s.circles.get(0));
        assertEquals(1900, s.circles.get(0)[2], 0);
        assertSwitches(a, R.id.img_switch_outin);

        SeekBar seek = (SeekBar) a.findViewById(R.id.seek_weilan);
        // Two steps from 1900 reach 2100, which is cut to 2000, the top. The seek bar then shows
        // 2000-200 = 1800.
        click(a, R.id.img_wei_jia);
        click(a, R.id.img_wei_jia);
        assertEquals(2000, shown(a).circles.get(0)[2], 0);
        assertEquals(1800, seek.getProgress());
        // Twenty steps down from 2000 stop at the floor of 200, which is progress 0.
        for (int i = 0; i < 20; i++) click(a, R.id.img_wei_jian);
        assertEquals(200, shown(a).circles.get(0)[2], 0);
        assertEquals(0, seek.getProgress());
        // SeekBar clamps the progress to its maximum, so the radius shows the top value of 2000
        // rather than 5200.
        seek.setProgress(5000);
        assertEquals(2000, shown(a).circles.get(0)[2], 0);
        assertEquals(str(R.string.range) + "2000" + str(R.string.m), text(a, R.id.txt_curr_wei));

        // a tap on the car marker moves the centre onto the car
        double[] car = shown(a).markers.get(0);
        com.amap.api.maps.MapView mv = (com.amap.api.maps.MapView) a.findViewById(R.id.map);
        // The car marker is turned into screen pixels. Tapping 3 px off it still counts as a tap
        // on the marker, which moves the centre onto the car.
        Point p = mv.getMap().getProjection().toScreenLocation(new com.amap.api.maps.model.LatLng(car[0], car[1]));
        tap(mv, p.x + 3, p.y - 3);
        assertNear(car, shown(a).circles.get(0));

        // a second confirm while the first is under way only asks to wait
        click(a, R.id.btn_confirm);
        click(a, R.id.btn_confirm);
        assertEquals(str(R.string.send_wei_wait), lastToast());
        waitFor(() -> lastToast().equals(str(R.string.method_fence) + str(R.string.response_send_success)));
        JsonObject sent = server.setting(imei, "SendDevCircleFence");
        assertEquals(2000, sent.get("radius").getAsInt());
        assertEquals(3, sent.get("modeltype").getAsInt());
        assertEquals(GPSUtil.gcj02_To_Gps84(car[0], car[1])[0], sent.get("lat").getAsDouble(), 1e-9);
    }

    @Test
    public void fenceSendThatFailsIsNotKeptAndDoesNotBlockTheNext() throws Exception {
        for (Class<? extends Activity> cls : List.of(FenceActivity.class, FenceGoogleActivity.class)) {
            // Each loop pass needs a new account and car. Clearing CAR_ID makes openMain wait for
            // the new car instead of returning at once with the previous pass's id.
            token = null;
            Constants.CAR_ID = "";
            String imei = bindNew();
            // last heard 25 minutes ago: the platform refuses commands to it
            server.reportPosition(imei, 39.9087, 116.3975, "0", "0", System.currentTimeMillis() - 25 * 60000);
            openMain();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls).setup();
            Activity a = c.get();
            waitFor(() -> shown(a).markers.size() == 1);
            settle();
            tapMap(a, 100, 80);
            ShadowToast.reset();
            click(a, R.id.btn_confirm);
            settle();
            // String.valueOf guards the case where no toast was shown at all.
            assertFalse(String.valueOf(lastToast()).contains(str(R.string.response_send_success)));
            c.pause().stop().destroy();
            // reopened, the screen has no fence: the refused one was not kept
            c = Robolectric.buildActivity(cls).setup();
            Activity b = c.get();
            waitFor(() -> shown(b).markers.size() == 1);
            settle();
            assertTrue(shown(b).circles.isEmpty());

            // a send lost on the network leaves the next one free to go
            server.reportPosition(imei, 39.9087, 116.3975, "0", "0");
            tapMap(b, 100, 80);
            String cmd = Constants.NEW_SERVER_URI2;
            // The command URI points to a refused port, so this send fails. After it is restored,
            // the next confirm must go through, which shows that a failed send does not keep later
            // ones waiting.
            Constants.NEW_SERVER_URI2 = "http://127.0.0.1:1/ServerCmdHandle.ashx?data=";
            click(b, R.id.btn_confirm);
            waitForToast(R.string.response_send_fail);
            Constants.NEW_SERVER_URI2 = cmd;
            click(b, R.id.btn_confirm);
            waitFor(() -> lastToast().startsWith(str(R.string.method_fence) + str(R.string.response_send_success)));
            c.pause().stop().destroy();
        }
    }

    @Test
    public void gpsUtilConvertsDatumsAndMeasuresTurns() {
        // a published WGS-84 / GCJ-02 pair (Shanghai)
        double[] g = GPSUtil.gps84_To_Gcj02(31.1774276, 121.5272106);
        // GCJ-02 moves this point by a few hundred metres. The expected values are checked to 1e-9
        // degrees.
        assertEquals(31.17530398364597, g[0], 1e-9);
        assertEquals(121.531541859215, g[1], 1e-9);
        // the way back lands within 2 m, in the north, south, east and west of China
        double[][] points = {{31.1774276, 121.5272106}, {45.75, 126.63}, {18.25, 109.5}, {43.8, 87.6}, {29.65, 91.1}};
        for (double[] p : points) {
            double[] c = GPSUtil.gps84_To_Gcj02(p[0], p[1]);
            // Every sample point inside China moves by more than 100 m, and converting back
            // returns it to within 2 m.
            assertTrue(com.amap.api.maps.AMapUtils.calculateLineDistance(ll2(p), ll2(c)) > 100);
            double[] back = GPSUtil.gcj02_To_Gps84(c[0], c[1]);
            assertTrue(com.amap.api.maps.AMapUtils.calculateLineDistance(ll2(p), ll2(back)) < 2);
        }
        // outside China both ways leave the point as it is
        assertNear(new double[] {51.5007, -0.1246}, GPSUtil.gps84_To_Gcj02(51.5007, -0.1246));
        assertNear(new double[] {-33.86, 151.21}, GPSUtil.gcj02_To_Gps84(-33.86, 151.21));

        // heading change between the legs p1-p2 and p2-p3
        assertEquals(0, GPSUtil.getDegress(ll2(new double[] {30, 110}), ll2(new double[] {30, 110.01}), ll2(new double[] {30, 110.02})), 0.1);
        assertEquals(90, GPSUtil.getDegress(ll2(new double[] {30, 110}), ll2(new double[] {30, 110.01}), ll2(new double[] {30.01, 110.01})), 0.1);
        assertEquals(180, GPSUtil.getDegress(ll2(new double[] {30, 110}), ll2(new double[] {30, 110.01}), ll2(new double[] {30, 110})), 0.1);
        List<com.amap.api.maps.model.LatLng> square = List.of(ll2(new double[] {30, 110}), ll2(new double[] {30, 110.02}),
                ll2(new double[] {30.02, 110}), ll2(new double[] {30.02, 110.02}));
        // For the corners of a 0.02 degree square, the centre is expected at 30.01, 110.01. The
        // latitude is allowed a wider tolerance than the longitude.
        double[] mid = ll(GPSUtil.GetCenterPointFromListOfCoordinates(square));
        assertEquals(30.01, mid[0], 1e-6);
        assertEquals(110.01, mid[1], 1e-9);
    }

    // ---- helpers ----

    /** What a map stand-in shows, read the same way for both maps. */
    private static final class Shown {
        /**
         * Marker positions as {lat, lng}, in the order the map returns them.
         */
        final List<double[]> markers = new ArrayList<>();
        /**
         * Each polyline's points as {lat, lng}. colors holds the matching polyline colour at the
         * same index.
         */
        final List<List<double[]>> lines = new ArrayList<>();
        final List<Integer> colors = new ArrayList<>();
        /**
         * Each circle as {lat, lng, radius in metres}.
         */
        final List<double[]> circles = new ArrayList<>();
        /**
         * Camera target and zoom as {lat, lng, zoom}. mapType is the map library's own type
         * number.
         */
        double[] camera;
        int mapType;
    }

    /**
     * Picks the reading path from the type of the view with id map. Any view that is not an AMap
     * MapView is cast to the Google MapView.
     */
    private static Shown shown(Activity a) {
        View v = a.findViewById(R.id.map);
        Shown s = new Shown();
        if (v instanceof com.amap.api.maps.MapView) {
            AMap m = ((com.amap.api.maps.MapView) v).getMap();
            for (com.amap.api.maps.model.Marker k : m.getMarkers()) s.markers.add(ll(k.getPosition()));
            for (com.amap.api.maps.model.Polyline p : m.getPolylines()) {
                List<double[]> pts = new ArrayList<>();
                for (com.amap.api.maps.model.LatLng l : p.getPoints()) pts.add(ll(l));
                s.lines.add(pts);
                s.colors.add(p.getColor());
            }
            for (com.amap.api.maps.model.Circle k : m.getCircles()) {
                s.circles.add(new double[] {k.getCenter().latitude, k.getCenter().longitude, k.getRadius()});
            }
            s.camera = new double[] {m.getCameraPosition().target.latitude, m.getCameraPosition().target.longitude, m.getCameraPosition().zoom};
            s.mapType = m.getMapType();
        } else {
            GoogleMap m = ((com.google.android.gms.maps.MapView) v).getMap();
            for (com.google.android.gms.maps.model.Marker k : m.getMarkers()) s.markers.add(ll(k.getPosition()));
            for (com.google.android.gms.maps.model.Polyline p : m.getPolylines()) {
                List<double[]> pts = new ArrayList<>();
                for (com.google.android.gms.maps.model.LatLng l : p.getPoints()) pts.add(ll(l));
                s.lines.add(pts);
                s.colors.add(p.getColor());
            }
            for (com.google.android.gms.maps.model.Circle k : m.getCircles()) {
                s.circles.add(new double[] {k.getCenter().latitude, k.getCenter().longitude, k.getRadius()});
            }
            s.camera = new double[] {m.getCameraPosition().target.latitude, m.getCameraPosition().target.longitude, m.getCameraPosition().zoom};
            s.mapType = m.getMapType();
        }
        return s;
    }

    /**
     * Accepts either library's LatLng. Any other object fails with a ClassCastException.
     */
    private static double[] ll(Object latLng) {
        if (latLng instanceof com.amap.api.maps.model.LatLng) {
            return new double[] {((com.amap.api.maps.model.LatLng) latLng).latitude, ((com.amap.api.maps.model.LatLng) latLng).longitude};
        }
        return new double[] {((com.google.android.gms.maps.model.LatLng) latLng).latitude, ((com.google.android.gms.maps.model.LatLng) latLng).longitude};
    }

    /**
     * 1e-7 degrees is about a centimetre, so points must match almost exactly. That is why
     * expected points are always converted with the same GPSUtil calls.
     */
    private static void assertNear(double[] expected, double[] actual) {
        assertEquals(expected[0], actual[0], 1e-7);
        assertEquals(expected[1], actual[1], 1e-7);
    }

    /** The phone's location client delivers a fix (the stand-ins deliver none by themselves). */
    private static void fix(Activity a, double lat, double lng) {
        // The AMap screen's listener takes an AMapLocation, so that subclass is built for it. The
        // Google screen gets a plain Location.
        Location l = a instanceof LocationActivity ? new AMapLocation("gps") : new Location("gps");
        l.setLatitude(lat);
        l.setLongitude(lng);
        if (a instanceof LocationActivity) {
            ((LocationActivity) a).onLocationChanged((AMapLocation) l);
        } else {
            ((LocationGoogleActivity) a).onLocationChanged(l);
        }
    }

    private static com.amap.api.maps.model.LatLng ll2(double[] p) {
        return new com.amap.api.maps.model.LatLng(p[0], p[1]);
    }

    /**
     * Shorthand for the WGS-84 to GCJ-02 conversion the screens apply to car positions.
     */
    private static double[] gcj(double lat, double lng) {
        return GPSUtil.gps84_To_Gcj02(lat, lng);
    }

    /** Tracker reports {time (GMT+08:00), lat, lng, speed}. */
    private static void report(String imei, Object[][] rows) throws Exception {
        // Times are read as GMT+08:00 so that the day boundaries match the dates the screen asks
        // for, whatever the machine's time zone. Every row is reported with course "0".
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        for (Object[] r : rows) {
            server.reportPosition(imei, (double) r[1], (double) r[2], (String) r[3], "0", f.parse((String) r[0]).getTime());
        }
    }

    /** Picks the day in the history date picker (yyyy-MM-dd). */
    private static void pickDate(Activity a, String date) {
        click(a, R.id.txt_date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        String[] ymd = date.split("-");
        // DatePickerDialog months count from 0, so "03" becomes 2.
        picker.updateDate(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1, Integer.parseInt(ymd[2]));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the picker's callback, which writes the date into txt_date.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(date, text(a, R.id.txt_date));
    }

    /** A finger tap on the map at x, y (MapView pixels); returns the point the map has there. */
    private static double[] tapMap(Activity a, int x, int y) {
        View v = a.findViewById(R.id.map);
        // The point is read from the projection as it stands before the tap.
        double[] at = v instanceof com.amap.api.maps.MapView
                ? ll(((com.amap.api.maps.MapView) v).getMap().getProjection().fromScreenLocation(new Point(x, y)))
                : ll(((com.google.android.gms.maps.MapView) v).getMap().getProjection().fromScreenLocation(new Point(x, y)));
        tap(v, x, y);
        return at;
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same spot 50 ms apart make a tap rather than a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Only the given mode switch of the fence screen is on. */
    private static void assertSwitches(Activity a, int on) {
        for (int id : new int[] {R.id.img_switch_out, R.id.img_switch_in, R.id.img_switch_outin}) {
            // Robolectric records which resource each drawable was made from. This is how the on
            // and off images are told apart.
            int res = shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
            assertEquals(id == on ? R.drawable.checkbox_on : R.drawable.checkbox_off, res);
        }
    }

    /** The map screen's next 30 s poll, answered. */
    private static void poll() throws Exception {
        // The location screen polls every 30 s, so moving the clock 30 s on fires exactly one
        // poll.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        settle();
    }

    /** Runs the main looper until the app's requests are all answered. */
    private static void settle() throws Exception {
        // mCurrentRequests is private in Volley, so reflection reads the set of requests not yet
        // finished. It is locked while read because Volley changes it from its own threads.
        Field f = com.android.volley.RequestQueue.class.getDeclaredField("mCurrentRequests");
        f.setAccessible(true);
        Collection<?> inFlight = (Collection<?>) f.get(TjbApp.requestQueue);
        waitFor(() -> {
            synchronized (inFlight) {
                return inFlight.isEmpty();
            }
        });
        // Volley delivers answers on the main looper. Idling after the set is empty runs those
        // callbacks, so the map has been updated by the time this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void bindNothing() throws Exception {
        // Makes an account with no tracker and keeps its token for calls from this test.
        String user = String.format("1370000%04d", ++accounts);
        createAccount(user, "123456");
        token = signIn(user, "123456");
    }

    private String bindNew() throws Exception {
        if (token == null) {
            String user = String.format("1370000%04d", ++accounts);
            createAccount(user, "123456");
            token = signIn(user, "123456");
        }
        String imei = String.format("86600000%07d", ++trackers);
        // Binding must return status_code "0", or later steps would run with no car.
        assertEquals("0", call("{\"func\":\"binding_device\",\"token\":\"" + token + "\",\"IMEI\":\"" + imei + "\"}")
                .getString("status_code"));
        return imei;
    }

    /** The main screen loads the car list (and the current car), as before a map screen opens. */
    private static void openMain() throws Exception {
        start(MainActivity.class);
        // MainActivity fills Constants.CAR_ID once the car list has loaded. The map screens read
        // it, so they may only be built after this.
        waitFor(() -> !Constants.CAR_ID.isEmpty());
    }



}
