/*
 * Stand-in for the tracker platform server (DomainHandle.ashx / ServerCmdHandle.ashx), together
 * with the version check, the SMS and e-mail code gateways, and a tracker-side entry that stands
 * in for the trackers themselves. Plain JDK HTTP server, everything kept in memory.
 */
package stub.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public class PlatformServer {

    /** A tracker counts as online when it reported within this time. */
    static final long ONLINE_MS = 20 * 60 * 1000;

    static class Account {
        String password, email = "", phone = "", address = "", introduce = "";
        int gender;
    }

    static class Device {
        String imei, devId, owner;
        long bindTime;
        long lastReport = -1;
        JsonObject info = new JsonObject();                          // car data from modify_Additional
        List<JsonObject> positions = new ArrayList<>();              // in the order received
        Map<String, JsonObject> settings = new HashMap<>();          // last command per func
        JsonObject fence;                                            // null when none
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();      // token -> user name
    private final Map<String, Device> devices = new LinkedHashMap<>(); // by IMEI
    private final List<JsonObject> alarms = new ArrayList<>();
    private final Map<String, String> codes = new HashMap<>();       // phone or e-mail -> code
    private final List<String> feedback = new ArrayList<>();
    private int nextDevId = 1001, nextAlarmId = 1;
    private int latestVersion;
    private String latestNotes;

    private PlatformServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public static PlatformServer start(int port) {
        try {
            PlatformServer s = new PlatformServer(port);
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) {
        PlatformServer s = start(Integer.parseInt(args[0]));
        System.out.println("http://127.0.0.1:" + s.port() + "/");
    }

    // ---- Java side for runs and tests ----

    /** The version the version GET offers; versionCode 0 offers none. */
    public synchronized void setLatestVersion(int versionCode, String notes) {
        latestVersion = versionCode;
        latestNotes = notes;
    }

    /** The tracker with this IMEI reports a position now. */
    public void reportPosition(String imei, double lat, double lng, String speed, String course) {
        reportPosition(imei, lat, lng, speed, course, System.currentTimeMillis());
    }

    /** The tracker reports a position taken and received at the given time. */
    public synchronized void reportPosition(String imei, double lat, double lng, String speed, String course, long time) {
        Device d = device(imei);
        JsonObject p = new JsonObject();
        p.addProperty("dev_id", d.devId);
        p.addProperty("gps_lat", lat);
        p.addProperty("gps_lng", lng);
        p.addProperty("gps_speed", speed);
        p.addProperty("gps_course", course);
        p.addProperty("gps_datetime", format(time));
        p.addProperty("gps_recvdatetime", format(time));
        p.addProperty("gps_effcetSign", "1");
        d.positions.add(p);
        d.lastReport = Math.max(d.lastReport, time);
    }

    /** The tracker reports an alarm now (type: alarm code(s), e.g. "8" or "3,8"); returns its alarm_id. */
    public synchronized String reportAlarm(String imei, String type) {
        if (!type.matches("\\d+(,\\d+)*")) {
            throw new IllegalArgumentException("alarm type: " + type);
        }
        Device d = device(imei);
        JsonObject last = d.positions.isEmpty() ? null : d.positions.get(d.positions.size() - 1);
        JsonObject a = new JsonObject();
        a.addProperty("alarm_id", String.valueOf(nextAlarmId++));
        a.addProperty("dev_id", d.devId);
        a.addProperty("alarm_values", type);
        a.addProperty("alarm_strdatetime", format(System.currentTimeMillis()));
        a.addProperty("alarm_lat", last == null ? "" : last.get("gps_lat").getAsString());
        a.addProperty("alarm_lng", last == null ? "" : last.get("gps_lng").getAsString());
        a.addProperty("alarm_status", "0");
        a.addProperty("alarm_operator", "");
        a.addProperty("alarm_dealtime", "");
        a.addProperty("alarm_remark", "");
        alarms.add(a);
        d.lastReport = System.currentTimeMillis();
        return a.get("alarm_id").getAsString();
    }

    /** The code the SMS / e-mail gateway last issued for this phone or address, or null. */
    public synchronized String issuedCode(String phoneOrEmail) {
        return codes.get(phoneOrEmail);
    }

    /** The fields of the last command of this func (e.g. "SetDevAlarmSpeed") sent to the tracker, or null. */
    public synchronized JsonObject setting(String imei, String func) {
        Device d = devices.get(imei);
        return d == null ? null : d.settings.get(func);
    }

    /** Feedback texts received, as "user: content". */
    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        synchronized (this) {
            if (path.endsWith(".ashx")) {
                String data = body.trim().isEmpty() ? q.get("data") : body;
                JsonObject res;
                try {
                    res = call(JsonParser.parseString(data == null ? "{}" : data).getAsJsonObject());
                } catch (RuntimeException e) {  // not JSON, or a field of the wrong kind
                    res = status(new JsonObject(), "1");
                }
                out = res.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/version/")) {
                type = "text/plain; charset=utf-8";
                String host = ex.getRequestHeaders().containsKey("Host")
                        ? ex.getRequestHeaders().getFirst("Host") : "127.0.0.1:" + port();
                out = (latestVersion == 0 ? "0"
                        : "http://" + host + "/download/app.apk_" + latestVersion + "#" + latestNotes)
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/download/") && latestVersion != 0) {
                type = "application/vnd.android.package-archive";
                out = ("update package, version " + latestVersion + "\n").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/send")) {
                out = sendCode(q.get("phone"), "1[3-9][0-9]{9}").getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/api/sendEmail")) {
                out = sendCode(q.get("email"), "[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+").getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/tracker/")) {
                out = tracker(path, q).getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                out = "{}".getBytes(StandardCharsets.UTF_8);
            }
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String sendCode(String to, String valid) {
        if (to == null || !to.matches(valid)) {
            return "{\"code\":1,\"mes_code\":\"\"}";
        }
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(to, code);
        return "{\"code\":0,\"mes_code\":\"" + code + "\"}";
    }

    private String tracker(String path, Map<String, String> q) {
        try {
            String imei = q.get("imei");
            if (imei == null || imei.isEmpty()) {
                return "{\"code\":1}";
            }
            if (path.equals("/tracker/position")) {
                long time = q.containsKey("time") ? parse(q.get("time")) : System.currentTimeMillis();
                reportPosition(imei, Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")),
                        q.getOrDefault("speed", "0"), q.getOrDefault("course", "0"), time);
                JsonObject p = devices.get(imei).positions.get(devices.get(imei).positions.size() - 1);
                for (String k : new String[] {"power", "signal", "status", "oil", "mileage"}) {
                    if (q.containsKey(k)) p.addProperty("gps_" + k, q.get(k));
                }
                if (q.containsKey("valid")) p.addProperty("gps_effcetSign", q.get("valid"));
                return "{\"code\":0}";
            } else if (path.equals("/tracker/alarm")) {
                return "{\"code\":0,\"alarm_id\":\"" + reportAlarm(imei, q.getOrDefault("type", "")) + "\"}";
            }
        } catch (RuntimeException e) {
            // missing or malformed values
        }
        return "{\"code\":1}";
    }

    // ---- platform calls ----

    private JsonObject call(JsonObject req) {
        String func = str(req, "func");
        JsonObject res = new JsonObject();
        res.addProperty("func", func);
        String user = tokens.get(str(req, "token"));
        switch (func) {
            case "user_login": case "register": case "check_username":
            case "reset_password": case "slw_resetpassword_check":
                break;
            default:
                if (user == null || !accounts.containsKey(user)) {
                    return status(res, "2");
                }
        }
        Account acc = user == null ? null : accounts.get(user);
        Device dev = req.has("dev_id") ? owned(user, str(req, "dev_id")) : null;
        switch (func) {
            case "user_login": {
                Account a = accounts.get(str(req, "user_name"));
                if (a == null || !a.password.equals(str(req, "password"))) {
                    return status(res, "1");
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, str(req, "user_name"));
                res.addProperty("token", token);
                return status(res, "0");
            }
            case "user_logout":
                tokens.remove(str(req, "token"));
                return status(res, "0");
            case "check_username":
                return status(res, accounts.containsKey(str(req, "username")) ? "1" : "0");
            case "register": {
                JsonObject d = arrayItem(req.get("data"));
                String name = str(d, "userName"), code = str(d, "sms_code");
                if (name.isEmpty() || str(d, "password").isEmpty() || accounts.containsKey(name)
                        || code.isEmpty() || !(code.equals(codes.get(name)) || code.equals(codes.get(str(d, "userEmail"))))) {
                    return status(res, "1");
                }
                codes.remove(code.equals(codes.get(name)) ? name : str(d, "userEmail"));
                Account a = new Account();
                a.password = str(d, "password");
                a.email = str(d, "userEmail");
                a.phone = str(d, "userPhone");
                a.address = str(d, "userAddress");
                a.introduce = str(d, "userIntroduce");
                accounts.put(name, a);
                return status(res, "0");
            }
            case "slw_resetpassword_check": {
                Account a = accounts.get(str(req, "username"));
                return status(res, a != null && !a.email.isEmpty() && a.email.equalsIgnoreCase(str(req, "email")) ? "0" : "1");
            }
            case "reset_password": {
                String name = str(req, "username"), code = str(req, "sms_code");
                Account a = accounts.get(name);
                if (a == null || str(req, "new_password").isEmpty() || code.isEmpty()
                        || !(code.equals(codes.get(name)) || code.equals(codes.get(a.email)))) {
                    return status(res, "1");
                }
                codes.remove(code.equals(codes.get(name)) ? name : a.email);
                a.password = str(req, "new_password");
                tokens.values().removeIf(name::equals);
                return status(res, "0");
            }
            case "modify_password":
                if (!acc.password.equals(str(req, "old_password")) || str(req, "new_password").isEmpty()) {
                    return status(res, "1");
                }
                acc.password = str(req, "new_password");
                return status(res, "0");
            case "account_cancle":
                accounts.remove(user);
                tokens.values().removeIf(user::equals);
                for (Device d : devices.values()) {
                    if (user.equals(d.owner)) d.owner = null;
                }
                return status(res, "0");
            case "SLW_query_personal_info": {
                JsonObject o = new JsonObject();
                o.addProperty("userName", user);
                o.addProperty("email", acc.email);
                o.addProperty("userPhone", acc.phone);
                o.addProperty("userGender", acc.gender);
                JsonArray arr = new JsonArray();
                arr.add(o);
                res.add("data", arr);
                return status(res, "0");
            }
            case "SLW_modify_personal_info":
                acc.email = str(req, "email");
                acc.phone = str(req, "userPhone");
                acc.gender = req.has("userGender") ? req.get("userGender").getAsInt() : acc.gender;
                return status(res, "0");
            case "feed_back":
                if (str(req, "content").trim().isEmpty()) {
                    return status(res, "1");
                }
                feedback.add(user + ": " + str(req, "content"));
                return status(res, "0");
            case "query_car_list": {
                JsonArray arr = new JsonArray();
                for (Device d : devices.values()) {
                    if (user.equals(d.owner)) {
                        JsonObject o = new JsonObject();
                        o.addProperty("dev_id", d.devId);
                        o.addProperty("dev_barcode", d.imei);
                        o.addProperty("dev_car_number", carNumber(d));
                        o.addProperty("dev_SN", d.imei);
                        arr.add(o);
                    }
                }
                res.add("data", arr.size() == 0 ? null : arr);  // no cars: JSON null, as the app reads it
                return status(res, "0");
            }
            case "binding_device": {
                String imei = str(req, "IMEI").trim();
                if (imei.isEmpty() || (devices.containsKey(imei) && devices.get(imei).owner != null)) {
                    return status(res, "1");
                }
                Device d = device(imei);
                d.owner = user;
                d.bindTime = System.currentTimeMillis();
                return status(res, "0");
            }
            case "unBinding_device": {
                Device d = devices.get(str(req, "IMEI"));
                if (d == null || !user.equals(d.owner)) {
                    return status(res, "1");
                }
                d.owner = null;
                d.info = new JsonObject();
                return status(res, "0");
            }
            case "query_dev_details": {
                Device d = devices.get(str(req, "IMEI"));
                if (d == null || !user.equals(d.owner)) {
                    return status(res, "1");
                }
                JsonObject o = d.info.deepCopy();
                o.addProperty("dev_id", d.devId);
                o.addProperty("dev_barcode", d.imei);
                o.addProperty("dev_SN", d.imei);
                o.addProperty("dev_car_number", carNumber(d));
                o.addProperty("dev_start_using_datetime", format(d.bindTime));
                JsonArray arr = new JsonArray();
                arr.add(o);
                res.add("data", arr);
                return status(res, "0");
            }
            case "modify_Additional": {
                JsonObject d = arrayItem(req.get("data"));
                if (dev == null || d == null) {
                    return status(res, "1");
                }
                for (String k : d.keySet()) {
                    dev.info.add(k, d.get(k));
                }
                dev.info.addProperty("dev_car_number", str(d, "car_num"));
                dev.info.addProperty("dev_produce_datetime", str(d, "car_outputTime"));
                return status(res, "0");
            }
            case "query_dev_gpsdata": {
                JsonArray arr = new JsonArray();
                for (String id : str(req, "dev_id_arr").split(",")) {
                    Device d = owned(user, id.trim());
                    if (d != null) {
                        arr.add(d.positions.isEmpty() ? noFix(d) : latest(d));
                    }
                }
                res.add("data", arr);
                return status(res, "0");
            }
            case "query_paging_history_trace": {
                if (dev == null) {
                    return status(res, "1");
                }
                String from = str(req, "startime"), to = str(req, "endtime");
                List<JsonObject> found = new ArrayList<>();
                for (JsonObject p : dev.positions) {
                    // times are all "yyyy-MM-dd[ HH:mm:ss]", so text order is time order
                    String t = p.get("gps_datetime").getAsString();
                    if (t.compareTo(from) >= 0 && t.compareTo(to) < 0) found.add(p);
                }
                found.sort((a, b) -> a.get("gps_datetime").getAsString().compareTo(b.get("gps_datetime").getAsString()));
                int size = Math.max(1, intOr(req, "pageSize", found.size() + 1)), page = Math.max(1, intOr(req, "pageIndex", 1));
                JsonArray arr = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(found.size(), page * size); i++) {
                    arr.add(found.get(i));
                }
                res.add("data", arr);
                return status(res, "0");
            }
            case "QueryDevRealtimeAlarmInfo": {
                JsonArray arr = new JsonArray();
                List<String> ids = ownedIds(user, str(req, "dev_id_arr"));
                for (int i = alarms.size() - 1; i >= 0; i--) {  // newest first
                    JsonObject a = alarms.get(i);
                    if ("0".equals(str(a, "alarm_status")) && ids.contains(str(a, "dev_id"))) {
                        JsonObject o = new JsonObject();
                        for (String k : new String[] {"alarm_id", "dev_id", "alarm_lat", "alarm_lng", "alarm_values"}) {
                            o.add(k, a.get(k));
                        }
                        o.addProperty("dev_car_number", carNumber(byId(str(a, "dev_id"))));
                        o.addProperty("alarm_datetime", str(a, "alarm_strdatetime"));
                        arr.add(o);
                    }
                }
                if (arr.size() == 0) {
                    res.addProperty("data", "1");  // "1": no alarm
                } else {
                    res.add("data", arr);
                }
                return status(res, "0");
            }
            case "query_dev_alarminfo": {
                JsonArray arr = new JsonArray();
                List<String> ids = ownedIds(user, str(req, "dev_id_arr"));
                String from = str(req, "startime"), to = str(req, "endtime");
                for (JsonObject a : alarms) {  // oldest first
                    String t = str(a, "alarm_strdatetime");
                    if (ids.contains(str(a, "dev_id")) && t.compareTo(from) >= 0 && t.compareTo(to) <= 0) {
                        JsonObject o = a.deepCopy();
                        o.addProperty("dev_car_number", carNumber(byId(str(a, "dev_id"))));
                        arr.add(o);
                    }
                }
                res.add("data", arr);
                return status(res, "0");
            }
            case "deal_alarminfo":
            case "deal_all_alarminfo": {
                List<JsonObject> deal = new ArrayList<>();
                String idList = func.equals("deal_alarminfo") ? str(req, "alarm_id") : str(req, "alarm_id_arr");
                for (String id : idList.split(",")) {
                    if (id.trim().isEmpty()) continue;
                    JsonObject a = alarm(user, id.trim());
                    if (a == null) {
                        return status(res, "1");
                    }
                    deal.add(a);
                }
                if (deal.isEmpty()) {
                    return status(res, "1");
                }
                for (JsonObject a : deal) {
                    a.addProperty("alarm_status", "1");
                    a.addProperty("alarm_operator", user);
                    a.addProperty("alarm_dealtime", format(System.currentTimeMillis()));
                    a.addProperty("alarm_remark", str(req, "alarm_remark"));
                }
                return status(res, "0");
            }
            case "GetDevCircleFence": {
                if (dev == null) {
                    return status(res, "1");
                }
                JsonArray arr = new JsonArray();
                if (dev.fence != null) arr.add(dev.fence);
                res.add("data", arr);
                return status(res, "0");
            }
            case "SetDevATAAndOil": case "SetDevAlarmSpeed": case "SetDevStopCarAlarm":
            case "SetDevForbiddingAlarm": case "SendDevSOS": case "SetDevYearCheck":
            case "SetDevMaintain": case "SendDevCircleFence": case "DevTrack": {
                // tracker commands: delivered only to a tracker that reported lately
                if (dev == null) {
                    return status(res, "1");
                }
                if (System.currentTimeMillis() - dev.lastReport >= ONLINE_MS) {
                    return status(res, "12");
                }
                JsonObject sent = req.deepCopy();
                sent.remove("func");
                sent.remove("token");
                dev.settings.put(func, sent);
                if (func.equals("SendDevCircleFence")) {
                    if ("1".equals(str(req, "cwType"))) {
                        JsonObject f = new JsonObject();
                        for (String k : new String[] {"lat", "lng", "radius", "modeltype"}) {
                            f.add(k, req.get(k));
                        }
                        dev.fence = f;
                    } else {
                        dev.fence = null;
                    }
                }
                return status(res, "0");
            }
            default:
                return status(res, "1");
        }
    }

    // ---- helpers ----

    private Device device(String imei) {
        Device d = devices.get(imei);
        if (d == null) {
            d = new Device();
            d.imei = imei;
            d.devId = String.valueOf(nextDevId++);
            devices.put(imei, d);
        }
        return d;
    }

    private Device byId(String devId) {
        for (Device d : devices.values()) {
            if (d.devId.equals(devId)) return d;
        }
        return null;
    }

    private Device owned(String user, String devId) {
        Device d = byId(devId);
        return d != null && user != null && user.equals(d.owner) ? d : null;
    }

    private List<String> ownedIds(String user, String idArr) {
        List<String> ids = new ArrayList<>();
        for (String id : idArr.split(",")) {
            if (owned(user, id.trim()) != null) ids.add(id.trim());
        }
        return ids;
    }

    private JsonObject alarm(String user, String id) {
        for (JsonObject a : alarms) {
            if (str(a, "alarm_id").equals(id) && owned(user, str(a, "dev_id")) != null) return a;
        }
        return null;
    }

    private JsonObject latest(Device d) {
        JsonObject last = d.positions.get(0);
        for (JsonObject p : d.positions) {
            if (p.get("gps_recvdatetime").getAsString().compareTo(last.get("gps_recvdatetime").getAsString()) >= 0) last = p;
        }
        return last;
    }

    /** A tracker that has not reported yet: no valid fix, no times (so offline). */
    private static JsonObject noFix(Device d) {
        JsonObject p = new JsonObject();
        p.addProperty("dev_id", d.devId);
        p.addProperty("gps_lat", 0);
        p.addProperty("gps_lng", 0);
        p.addProperty("gps_speed", "0");
        p.addProperty("gps_course", "0");
        p.addProperty("gps_datetime", "");
        p.addProperty("gps_recvdatetime", "");
        p.addProperty("gps_effcetSign", "0");
        return p;
    }

    private static String carNumber(Device d) {
        String n = d == null ? "" : str(d.info, "dev_car_number");
        return n.isEmpty() && d != null ? d.imei : n;
    }

    private static JsonObject status(JsonObject res, String code) {
        res.addProperty("status_code", code);
        return res;
    }

    /** First object of an array sent either as JSON or as a JSON string. */
    private static JsonObject arrayItem(JsonElement e) {
        try {
            if (e != null && e.isJsonPrimitive()) e = JsonParser.parseString(e.getAsString());
            return e.getAsJsonArray().get(0).getAsJsonObject();
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static String str(JsonObject o, String key) {
        if (o == null) return "";
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int intOr(JsonObject o, String key, int dflt) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                        URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static SimpleDateFormat fmt() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        f.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        return f;
    }

    static String format(long time) {
        return fmt().format(new Date(time));
    }

    static long parse(String time) {
        try {
            return fmt().parse(time).getTime();
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(time);
        }
    }
}
