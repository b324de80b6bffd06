/*
 * Each request's query and form fields are merged into one map, with form fields replacing query
 * ones, before dispatch. Icon paths get a generated PNG and /h5/ paths a small HTML page. Every
 * other path is routed while holding the server's lock, and its JSON reply gets an "extra" object
 * carrying the server time. Tests steer the shared clock and read codes and device state through
 * the public synchronized accessors.
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * Replacement for the app's backend API (its hosts can't be reached here): an HTTP server on
 * 127.0.0.1 that keeps its state in memory. It serves the anti-fraud token, SMS and picture codes,
 * login and token refresh, the device models (models.json), each user's bound devices with their
 * parameters, commands and their results, and push registrations. SMS delivery and the purifiers
 * themselves are plain stand-ins: a "sent" code is logged and kept for lastSmsCode, and a device's
 * values change only through commands (or its own LAN reports).
 *
 * Rules: a missing, unknown or expired access token gets 1001; a bad refresh token 80041; a signed
 * request whose antifraud_sign doesn't match, or whose anti-fraud token is unknown or expired, 10030; SMS codes last five minutes and are
 * single-use; a phone's second and later SMS requests within ten minutes need the picture code last
 * shown to that client (type "hashcode" until one is given); commands to an offline device fail;
 * devices that aren't the user's get 1007.
 */
public class BackendServer {

    public static final long ACCESS_TTL = 2 * 3600;
    public static final long REFRESH_TTL = 30 * 24 * 3600;
    static final long SMS_TTL = 5 * 60;
    static final long CAPTCHA_WINDOW = 10 * 60;

    private final SecureRandom random = new SecureRandom();
    private final JSONObject catalog;
    private HttpServer server;
    private String base = "";
    private long clockOffset;

    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, Session> accessTokens = new HashMap<>();
    private final Map<String, Session> refreshTokens = new HashMap<>();
    private final Map<Integer, String[]> signTokens = new HashMap<>();
    private final Map<String, SmsCode> smsCodes = new HashMap<>();
    private final Map<String, Long> lastSmsRequest = new HashMap<>();
    private final Map<String, String> captchas = new HashMap<>();
    private String lastCaptcha;
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, JSONObject> commands = new HashMap<>();
    private final Map<String, String> pushRegistrations = new HashMap<>();
    private final java.util.Set<String> retiredModels = new java.util.HashSet<>();

    static class User {
        String uid;
        String phone;
        String gizUid;
        String gizToken;
    }

    static class Session {
        User user;
        long expires;
    }

    static class SmsCode {
        String code;
        long expires;
    }

    /** A bound purifier as the server knows it. */
    public static class Device {
        String jmDid;
        String deviceId;
        String mac;
        String model;
        String name;
        String userUid;
        boolean online = true;
        JSONObject params;
        long timerEnds;

        public String name() {
            return name;
        }

        public String deviceId() {
            return deviceId;
        }

        public String model() {
            return model;
        }
    }

    public BackendServer() {
        try (InputStream in = BackendServer.class.getResourceAsStream("models.json")) {
            catalog = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("models.json", e);
        }
    }

    /**
     * Serves on 127.0.0.1 at the port and path of baseUrl (port 0 takes a free one); returns the
     * base URL it serves.
     */
    public synchronized String start(String baseUrl) throws IOException {
        URI uri = URI.create(baseUrl);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", Math.max(uri.getPort(), 0)), 0);
        String path = uri.getPath() == null ? "" : uri.getPath().replaceAll("/$", "");
        base = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        return base;
    }

    public synchronized void stop() {
        server.stop(0);
    }

    /** The server's clock in seconds; tests move it on with advanceClock. */
    public synchronized long now() {
        return System.currentTimeMillis() / 1000 + clockOffset;
    }

    public synchronized void advanceClock(long seconds) {
        clockOffset += seconds;
    }

    public synchronized void resetClock() {
        clockOffset = 0;
    }

    /** The code last "sent" to this phone by SMS. */
    public synchronized String lastSmsCode(String phone) {
        SmsCode sms = smsCodes.get(phone);
        return sms == null ? null : sms.code;
    }

    /** The picture code last shown to any client. */
    public synchronized String lastCaptcha() {
        return lastCaptcha;
    }

    public synchronized Device device(String jmDid) {
        return devices.get(jmDid);
    }

    /** The purifier goes on or off line (its plug, its Wi-Fi). */
    public synchronized void setOnline(String jmDid, boolean online) {
        devices.get(jmDid).online = online;
    }

    /** A parameter's current value on the device. */
    public synchronized String value(String jmDid, String symbol) {
        JSONObject param = findParam(devices.get(jmDid), symbol);
        return param == null ? null : param.getString("value");
    }

    /** How many anti-fraud tokens have been handed out. */
    public synchronized int signTokensIssued() {
        return signTokens.size();
    }

    /** Takes a model off (or back onto) the list of models that can be added. */
    public synchronized void retireModel(String deviceModel, boolean retired) {
        if (retired) {
            retiredModels.add(deviceModel);
        } else {
            retiredModels.remove(deviceModel);
        }
    }

    public synchronized String pushRegistration(String uid) {
        return pushRegistrations.get(uid);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String basePath = URI.create(base).getPath();
            if (path.startsWith(basePath)) {
                path = path.substring(basePath.length());
            }
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery(), new LinkedHashMap<String, String>(), false);
            Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8),
                    new LinkedHashMap<String, String>(), true);
            params.putAll(form);
            if (path.startsWith("/static/icon/")) {
                send(exchange, 200, "image/png", Png.circle(48, iconColor(path)));
                return;
            }
            if (path.startsWith("/h5/")) {
                send(exchange, 200, "text/html; charset=utf-8", page(path, params).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply;
            synchronized (this) {
                reply = route(path, params, exchange);
                reply.put("extra", new JSONObject().fluentPut("time", now()));
            }
            send(exchange, 200, "application/json; charset=utf-8", reply.toJSONString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject route(String path, Map<String, String> p, HttpExchange exchange) {
        switch (path) {
            case "/userCenter/Iot/AntiFraud/GetToken":
                return antiFraudToken(p);
            case "/userCenter/Iot/VerifyCode/Show":
                return captcha(exchange);
            case "/userCenter/Airfilter/Mobile/SmsVerifyCode":
                return signed(p) ? smsCode(p, session(exchange)) : error("10030", "sign error");
            case "/userCenter/Airfilter/Login/Dynamic":
                return signed(p) ? login(p) : error("10030", "sign error");
            case "/userCenter/Airfilter/Mobile/RefreshToken":
                return refresh(p);
            default:
                break;
        }
        User user = authorized(exchange);
        if (user == null) {
            return error("1001", "token invalid");
        }
        switch (path) {
            case "/Device/GetAllDeviceModels":
                return ok(models());
            case "/User/BindDevice":
                return bind(user, p);
            case "/User/deleteBindDevice":
                return unbind(user, p);
            case "/Device/UpdateDeviceInfo":
                return rename(user, p);
            case "/Device/GetDeviceByUid":
                return ok(devicesOf(user));
            case "/Device/GetDeviceParameterListByDid":
                return parameters(user, p);
            case "/Device/GetDeviceShowParamtersByDid":
                return showParameters(user, p);
            case "/Device/SendCommand":
                return command(user, p);
            case "/Device/GetCommandResult":
                return commandResults(p);
            case "/Device/UpdateDeviceParam":
                return updateParams(user, p);
            case "/userCenter/Airfilter/Push/Login":
                pushRegistrations.put(user.uid, p.get("sdk_reg_id"));
                return ok(new JSONArray());
            case "/userCenter/Airfilter/Push/Logout":
                pushRegistrations.remove(user.uid);
                return ok(new JSONArray());
            default:
                return error("404", "no such api: " + path);
        }
    }

    // ---- anti-fraud signing ----

    private JSONObject antiFraudToken(Map<String, String> p) {
        int id = signTokens.size() + 1;
        String secret = hex(16);
        String key = hex(16);
        signTokens.put(id, new String[]{secret, key, String.valueOf(now() + 24 * 3600)});
        JSONObject token = new JSONObject()
                .fluentPut("tk_id", id)
                .fluentPut("token", Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, secret.getBytes(StandardCharsets.UTF_8), key)))
                .fluentPut("expire", 24 * 3600)
                .fluentPut("time", now())
                .fluentPut("expire_time", now() + 24 * 3600)
                .fluentPut("anti_device_id", key);
        return ok(new JSONObject().fluentPut("token", token));
    }

    /**
     * md5 of every parameter's value in key order (antifraud_* left out), then the ts, then the
     * token's secret.
     */
    private boolean signed(Map<String, String> p) {
        String[] token;
        try {
            token = signTokens.get(Integer.parseInt(p.get("antifraud_tid")));
        } catch (NumberFormatException e) {
            return false;
        }
        if (token == null || Long.parseLong(token[2]) < now()) {
            return false;
        }
        List<String> keys = new ArrayList<>(p.keySet());
        keys.removeAll(Arrays.asList("antifraud_sign", "antifraud_ts", "antifraud_tid"));
        String[] sorted = keys.toArray(new String[0]);
        Arrays.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (String key : sorted) {
            sb.append(p.get(key));
        }
        sb.append(p.get("antifraud_ts")).append(token[0]);
        return md5(sb.toString()).equals(p.get("antifraud_sign"));
    }

    static byte[] des(int mode, byte[] data, String key) {
        try {
            byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- SMS, picture code, login ----

    private JSONObject captcha(HttpExchange exchange) {
        String session = session(exchange);
        if (session == null) {
            session = hex(16);
            exchange.getResponseHeaders().add("Set-Cookie", "captcha_session=" + session + "; Path=/");
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        captchas.put(session, code);
        lastCaptcha = code;
        System.out.println("[backend] picture code " + code);
        JSONArray data = new JSONArray();
        data.add(Base64.getEncoder().encodeToString(Png.digits(code)));
        return ok(data);
    }

    private JSONObject smsCode(Map<String, String> p, String session) {
        String phone = p.get("mobile");
        if (phone == null || !phone.matches("1\\d{10}")) {
            return error("20001", "invalid mobile");
        }
        Long last = lastSmsRequest.get(phone);
        if (last != null && now() - last < CAPTCHA_WINDOW) {
            String picture = p.get("code");
            if (picture == null || picture.isEmpty()) {
                return ok(new JSONObject().fluentPut("from", p.get("from")).fluentPut("type", "hashcode"));
            }
            if (session == null || !picture.equals(captchas.remove(session))) {
                return error("20002", "picture code wrong");
            }
        }
        lastSmsRequest.put(phone, now());
        SmsCode sms = new SmsCode();
        sms.code = String.valueOf(100000 + random.nextInt(900000));
        sms.expires = now() + SMS_TTL;
        smsCodes.put(phone, sms);
        System.out.println("[backend] SMS to " + phone + ": " + sms.code);
        return ok(new JSONObject().fluentPut("from", p.get("from")).fluentPut("type", "sms"));
    }

    private JSONObject login(Map<String, String> p) {
        String phone = p.get("mobile");
        SmsCode sms = smsCodes.get(phone);
        if (sms == null || sms.expires < now() || !sms.code.equals(p.get("mobilecode"))) {
            return error("20003", "verify code wrong");
        }
        smsCodes.remove(phone);
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User();
            user.phone = phone;
            user.uid = String.valueOf(10000 + usersByPhone.size());
            user.gizUid = "giz" + hex(12);
            user.gizToken = hex(32);
            usersByPhone.put(phone, user);
        }
        return ok(issueTokens(user));
    }

    private JSONObject refresh(Map<String, String> p) {
        Session session = refreshTokens.remove(p.get("refresh_token"));
        if (session == null || session.expires < now()) {
            return error("80041", "refresh token invalid");
        }
        return ok(issueTokens(session.user));
    }

    private JSONObject issueTokens(User user) {
        Session access = new Session();
        access.user = user;
        access.expires = now() + ACCESS_TTL;
        JSONObject payload = new JSONObject()
                .fluentPut("token", user.gizToken)
                .fluentPut("uid", user.uid)
                .fluentPut("ext_uid", user.gizUid)
                .fluentPut("exp", access.expires);
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String unsigned = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(payload.toJSONString().getBytes(StandardCharsets.UTF_8));
        String accessToken = unsigned + "." + md5(unsigned + hex(8));
        accessTokens.put(accessToken, access);
        Session refresh = new Session();
        refresh.user = user;
        refresh.expires = now() + REFRESH_TTL;
        String refreshToken = hex(32);
        refreshTokens.put(refreshToken, refresh);
        return new JSONObject().fluentPut("access_token", accessToken).fluentPut("refresh_token", refreshToken);
    }

    private User authorized(HttpExchange exchange) {
        Session session = accessTokens.get(exchange.getRequestHeaders().getFirst("X-Parse-Application-AccessToken"));
        return session == null || session.expires < now() ? null : session.user;
    }

    // ---- devices ----

    private JSONArray models() {
        JSONArray models = new JSONArray();
        for (Object item : catalog.getJSONArray("models")) {
            JSONObject model = (JSONObject) ((JSONObject) item).clone();
            String name = model.getString("device_model");
            if (retiredModels.contains(name)) {
                continue;
            }
            model.remove("parameters");
            model.put("icon", base + "/static/icon/" + name + ".png");
            model.put("h5_indication", base + "/h5/indication?model=" + name);
            model.put("h5_failed", base + "/h5/failed?model=" + name);
            models.add(model);
        }
        return models;
    }

    private JSONObject model(String name) {
        for (Object item : catalog.getJSONArray("models")) {
            if (((JSONObject) item).getString("device_model").equals(name)) {
                return (JSONObject) item;
            }
        }
        return null;
    }

    private JSONObject bind(User user, Map<String, String> p) {
        JSONObject model = model(p.get("device_model"));
        String deviceId = p.get("device_id");
        if (model == null || deviceId == null || deviceId.isEmpty()) {
            return error("1006", "unknown device model or id");
        }
        for (Device device : devices.values()) {
            if (device.deviceId.equals(deviceId) && device.userUid.equals(user.uid)) {
                return ok(new JSONObject().fluentPut("jm_did", device.jmDid));
            }
        }
        Device device = new Device();
        device.jmDid = "jm" + hex(10);
        device.deviceId = deviceId;
        device.mac = p.get("device_mac");
        device.model = model.getString("device_model");
        String name = p.get("device_name");
        device.name = name == null || name.isEmpty() ? model.getString("device_name") : name;
        device.userUid = user.uid;
        String template = JSON.toJSONString(catalog.getJSONObject("parameters").get(model.getString("parameters")));
        device.params = JSON.parseObject(template);
        long time = now();
        for (Object node : device.params.getJSONArray("operationParamters")) {
            String symbol = ((JSONObject) node).getString("symbol");
            ((JSONObject) node).put("update_time", String.valueOf(time));
            ((JSONObject) node).put("icon", new JSONObject()
                    .fluentPut("checked", base + "/static/icon/" + symbol + "_checked.png")
                    .fluentPut("unchecked", base + "/static/icon/" + symbol + "_unchecked.png")
                    .fluentPut("disable", base + "/static/icon/" + symbol + "_disable.png"));
        }
        devices.put(device.jmDid, device);
        return ok(new JSONObject().fluentPut("jm_did", device.jmDid));
    }

    private Device owned(User user, String jmDid) {
        Device device = devices.get(jmDid);
        return device != null && device.userUid.equals(user.uid) ? device : null;
    }

    private JSONObject unbind(User user, Map<String, String> p) {
        if (owned(user, p.get("jm_did")) == null) {
            return error("1007", "device is not bound");
        }
        devices.remove(p.get("jm_did"));
        return ok(new JSONArray());
    }

    private JSONObject rename(User user, Map<String, String> p) {
        Device device = owned(user, p.get("jm_did"));
        String name = p.get("device_name");
        if (device == null) {
            return error("1007", "device is not bound");
        }
        if (name == null || name.trim().isEmpty()) {
            return error("1008", "device name empty");
        }
        device.name = name;
        return ok(new JSONArray());
    }

    private JSONArray devicesOf(User user) {
        JSONArray list = new JSONArray();
        for (Device device : devices.values()) {
            if (device.userUid.equals(user.uid)) {
                JSONObject model = model(device.model);
                list.add(new JSONObject()
                        .fluentPut("device_model", device.model)
                        .fluentPut("device_name", device.name)
                        .fluentPut("jm_did", device.jmDid)
                        .fluentPut("device_icon", base + "/static/icon/" + model.getString("device_model") + ".png")
                        .fluentPut("device_mac", device.mac)
                        .fluentPut("device_id", device.deviceId)
                        .fluentPut("device_status", status(device))
                        .fluentPut("jm_user_id", device.userUid));
            }
        }
        return list;
    }

    private String status(Device device) {
        return device.online ? "1" : "0";
    }

    /** A timer that ran out has switched the purifier off. */
    private void runTimer(Device device) {
        if (device.timerEnds > 0 && device.timerEnds <= now()) {
            device.timerEnds = 0;
            setValue(device, "Timer", "0");
            setValue(device, "Switch", "0");
        }
    }

    /** The Timer node as replies give it: its value is the milliseconds left, "0" when none runs. */
    private JSONObject timed(Device device, JSONObject node) {
        if (!"Timer".equals(node.getString("symbol"))) {
            return node;
        }
        long left = device.timerEnds == 0 ? 0 : (device.timerEnds - now()) * 1000;
        return ((JSONObject) node.clone()).fluentPut("value", String.valueOf(left));
    }

    private JSONObject parameters(User user, Map<String, String> p) {
        Device device = owned(user, p.get("jm_did"));
        if (device == null) {
            return error("1007", "device is not bound");
        }
        runTimer(device);
        JSONObject data = (JSONObject) device.params.clone();
        JSONObject shows = (JSONObject) data.getJSONObject("showParamters").clone();
        shows.put("offline", ((JSONObject) shows.getJSONObject("offline").clone()).fluentPut("value", device.online ? "0" : "1"));
        data.put("showParamters", shows);
        JSONArray operations = new JSONArray();
        for (Object node : device.params.getJSONArray("operationParamters")) {
            operations.add(timed(device, (JSONObject) node));
        }
        data.put("operationParamters", operations);
        JSONObject model = model(device.model);
        data.fluentPut("pull_time", model.getIntValue("pull_time"))
                .fluentPut("device_model", device.model)
                .fluentPut("jm_did", device.jmDid)
                .fluentPut("jm_user_id", device.userUid)
                .fluentPut("device_id", device.deviceId)
                .fluentPut("device_name", device.name)
                .fluentPut("device_status", status(device))
                .fluentPut("cloud_type", model.getString("cloud_type"))
                .fluentPut("device_mac", device.mac);
        return ok(data);
    }

    private JSONObject showParameters(User user, Map<String, String> p) {
        Device device = owned(user, p.get("jm_did"));
        if (device == null) {
            return error("1007", "device is not bound");
        }
        runTimer(device);
        JSONArray operations = new JSONArray();
        for (Object node : device.params.getJSONArray("operationParamters")) {
            operations.add(brief(timed(device, (JSONObject) node)));
        }
        JSONArray shows = new JSONArray();
        for (Object node : device.params.getJSONObject("showParamters").values()) {
            JSONObject show = brief((JSONObject) node);
            if ("offline".equals(show.getString("symbol"))) {
                show.put("value", device.online ? "0" : "1");
            }
            shows.add(show);
        }
        return ok(new JSONObject()
                .fluentPut("pull_time", model(device.model).getIntValue("pull_time"))
                .fluentPut("device_name", device.name)
                .fluentPut("device_status", status(device))
                .fluentPut("operationParamters", operations)
                .fluentPut("showParamters", shows));
    }

    private static JSONObject brief(JSONObject node) {
        return new JSONObject()
                .fluentPut("symbol", node.getString("symbol"))
                .fluentPut("show_name", node.getString("show_name"))
                .fluentPut("value", node.getString("value"))
                .fluentPut("update_time", node.getString("update_time"));
    }

    private JSONObject findParam(Device device, String symbol) {
        if (device == null) {
            return null;
        }
        for (Object node : device.params.getJSONArray("operationParamters")) {
            if (symbol.equals(((JSONObject) node).getString("symbol"))) {
                return (JSONObject) node;
            }
        }
        JSONObject show = device.params.getJSONObject("showParamters").getJSONObject(symbol);
        if (show != null) {
            return show;
        }
        for (Object node : device.params.getJSONArray("otherParamters")) {
            if (symbol.equals(((JSONObject) node).getString("symbol"))) {
                return (JSONObject) node;
            }
        }
        return null;
    }

    private boolean setValue(Device device, String symbol, String value) {
        JSONObject param = findParam(device, symbol);
        if (param == null) {
            return false;
        }
        if (!value.equals(param.getString("value"))) {
            param.put("value", value);
            param.put("update_time", String.valueOf(now()));
        }
        return true;
    }

    /**
     * The device runs the command at once: an online device applies the value (and the values its
     * option excludes), an offline one fails it.
     */
    private JSONObject command(User user, Map<String, String> p) {
        Device device = owned(user, p.get("jm_did"));
        if (device == null) {
            return error("1007", "device is not bound");
        }
        JSONObject command = JSON.parseObject(p.get("command"));
        String id = String.valueOf(commands.size() + 1);
        String symbol = command.keySet().iterator().next();
        String value = command.getString(symbol);
        boolean done = device.online && setValue(device, symbol, value);
        if (done) {
            JSONObject param = findParam(device, symbol);
            JSONArray options = param.getJSONArray("list");
            for (int i = 0; options != null && i < options.size(); i++) {
                JSONObject option = options.getJSONObject(i);
                if (value.equals(option.getString("key")) && option.getJSONArray("exclusion_relation") != null) {
                    for (Object relation : option.getJSONArray("exclusion_relation")) {
                        setValue(device, ((JSONObject) relation).getString("symbol"), ((JSONObject) relation).getString("value"));
                    }
                }
            }
            if ("Timer".equals(symbol)) {
                device.timerEnds = "0".equals(value) ? 0 : now() + Long.parseLong(value) / 1000;
            }
        }
        commands.put(id, new JSONObject()
                .fluentPut("symbol", symbol)
                .fluentPut("value", value)
                .fluentPut("run_status", done ? "success" : "fail")
                .fluentPut("command_id", Integer.parseInt(id)));
        JSONArray ids = new JSONArray();
        ids.add(id);
        return ok(new JSONObject().fluentPut("command_id", ids));
    }

    private JSONObject commandResults(Map<String, String> p) {
        JSONArray results = new JSONArray();
        for (Object id : JSON.parseArray(p.get("command_ids"))) {
            JSONObject command = commands.get(String.valueOf(id));
            if (command != null) {
                results.add(command);
            }
        }
        return ok(results);
    }

    /**
     * Values a LAN device reported; the parameters need reloading when any of them changed.
     */
    private JSONObject updateParams(User user, Map<String, String> p) {
        Device device = owned(user, p.get("jm_did"));
        if (device == null) {
            return error("1007", "device is not bound");
        }
        boolean changed = false;
        JSONObject reported = JSON.parseObject(p.get("param"));
        for (String symbol : reported.keySet()) {
            String before = value(device.jmDid, symbol);
            changed |= setValue(device, symbol, reported.getString(symbol)) && !reported.getString(symbol).equals(before);
        }
        return ok(new JSONObject().fluentPut("needUpdate", changed));
    }

    // ---- pages and images ----

    private String page(String path, Map<String, String> p) {
        boolean failed = path.startsWith("/h5/failed");
        String title = failed ? "连接失败" : "配网指引";
        String link = failed ? "reemake://action/goback" : "reemake://page/linkingpage";
        String text = failed ? "重新连接" : "指示灯快闪后，点击下一步";
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + "<h3>" + title + " " + p.get("model") + "</h3><a id=\"next\" href=\"" + link + "\">" + text + "</a></body></html>";
    }

    private static int iconColor(String path) {
        if (path.contains("_checked")) {
            return 0xFF2E86DE;
        }
        if (path.contains("_disable")) {
            return 0xFFCFD8DC;
        }
        return path.contains("_unchecked") ? 0xFF78909C : 0xFF4FC3F7;
    }

    // ---- plumbing ----

    private static String session(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals("captcha_session")) {
                    return pair[1];
                }
            }
        }
        return null;
    }

    private static JSONObject ok(Object data) {
        return new JSONObject().fluentPut("code", "0").fluentPut("message", "").fluentPut("data", data);
    }

    private static JSONObject error(String code, String message) {
        return new JSONObject().fluentPut("code", code).fluentPut("message", message);
    }

    /** Parameters in order; a later form field replaces a query one, the first of repeated ones stays. */
    private static Map<String, String> parse(String text, Map<String, String> into, boolean replace) {
        if (text == null || text.isEmpty()) {
            return into;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            try {
                String key = URLDecoder.decode(kv[0], "UTF-8");
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "";
                if (replace || !into.containsKey(key)) {
                    into.put(key, value);
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return into;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int length) {
        return UUID.randomUUID().toString().replace("-", "").concat(Long.toHexString(random.nextLong())).substring(0, length);
    }
}
