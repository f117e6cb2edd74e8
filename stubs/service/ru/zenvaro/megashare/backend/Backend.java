package ru.zenvaro.megashare.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Replacement of the file-sharing service the app talks to, which can't be had here. It keeps
 * everything in memory:
 * <ul>
 * <li>port 80, GET /: the info answer, read from a settings file (system property
 * backend.settings, default stubs/info.properties) at each request;</li>
 * <li>port 80, POST /share-service: regUser, authUserByPass, saveDevice_id,
 * showSearchFilesForExample, getTotalSharedSize;</li>
 * <li>ports 9001 and 9002: the data and the file WebSocket channels ({@link Channel}).</li>
 * </ul>
 * Purchases are not sold here: every user is unpaid until a test's own call to
 * {@link #setPremium} says otherwise.
 */
public class Backend {
    static final int PAGE_SIZE = 30;

    static class User {
        int id;
        String login, email, password, sex;
        boolean premium;
    }

    static class Device {
        int id;
        User user;
        String uniqueDeviceID;
        volatile org.java_websocket.WebSocket dataChannel, fileChannel;
    }

    static class SharedItem {
        int id, parentId, firstParentId;
        boolean isDir;
        Device device;
        String name, path, md5;
        long sizeBytes;
        int blocksCount, likes, dislikes;
    }

    static class Download {
        int id, fileId;
        Device downloader;
        String state = "downloading";
    }

    static final Gson gson = new Gson();
    private static Backend instance;

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Device> devices = new LinkedHashMap<>();
    final Map<Integer, SharedItem> items = new LinkedHashMap<>();
    final Map<Integer, Download> downloads = new LinkedHashMap<>();
    private int nextId = 1;

    private HttpServer http;
    private Channel dataChannel, fileChannel;

    /** Starts the replacement on this machine's ports 80, 9001 and 9002 and waits. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Service replacement listening on ports 80, 9001 and 9002.");
        Thread.currentThread().join();
    }

    /** Starts the one instance (kept with its data across stop and start). */
    public static synchronized Backend start() throws IOException {
        if (instance == null) instance = new Backend();
        if (instance.http == null) instance.listen();
        return instance;
    }

    /** Stops listening; the data stays for the next start. */
    public static synchronized void stop() throws InterruptedException {
        if (instance == null || instance.http == null) return;
        instance.http.stop(0);
        instance.http = null;
        instance.dataChannel.stop(1000);
        instance.fileChannel.stop(1000);
    }

    /** A test's own call: the user of this login has paid. */
    public static synchronized void setPremium(String login, boolean premium) {
        for (User user : instance.users.values())
            if (user.login.equals(login)) user.premium = premium;
    }

    private void listen() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::handleHttp);
        http.start();
        dataChannel = new Channel(this, 9001, "/share-service/socket", false);
        fileChannel = new Channel(this, 9002, "/share-service/socket-ftc", true);
        dataChannel.start();
        fileChannel.start();
    }

    synchronized int newId() {
        return nextId++;
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                answer = info();
            } else if (exchange.getRequestURI().getPath().equals("/share-service")) {
                answer = request(gson.fromJson(new InputStreamReader(exchange.getRequestBody(),
                        StandardCharsets.UTF_8), JsonObject.class));
            } else {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (RuntimeException e) {
            answer = result("request_BAD");
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject info() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(System.getProperty("backend.settings", "stubs/info.properties"))) {
            settings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        JsonObject info = new JsonObject();
        for (String key : settings.stringPropertyNames()) info.addProperty(key, settings.getProperty(key));
        return info;
    }

    synchronized JsonObject request(JsonObject request) {
        switch (request.get("command").getAsString()) {
            case "regUser":
                return register(request);
            case "authUserByPass":
                return authorize(request);
            case "saveDevice_id": {
                Device device = devices.get(Integer.parseInt(request.get("dbDevice_id").getAsString()));
                if (device == null) return result("request_BAD");
                device.uniqueDeviceID = request.get("device_id").getAsString();
                return result("request_OK");
            }
            case "showSearchFilesForExample": {
                JsonObject answer = result("request_OK");
                answer.add("resultArray", search(0, "", 0));
                return answer;
            }
            case "getTotalSharedSize": {
                long total = 0;
                for (SharedItem item : items.values()) if (!item.isDir) total += item.sizeBytes;
                JsonObject answer = result("request_OK");
                answer.addProperty("totalSizeBytes", total);
                return answer;
            }
            default:
                return result("request_BAD");
        }
    }

    private JsonObject register(JsonObject request) {
        String login = text(request, "login"), email = text(request, "email"), password = text(request, "password");
        if (login.isEmpty() || email.isEmpty() || password.isEmpty()) return result("request_BAD");
        for (User user : users.values()) {
            if (user.login.equalsIgnoreCase(login)) return result("loginExist");
            if (user.email.equalsIgnoreCase(email)) return result("emailExist");
        }
        User user = new User();
        user.id = newId();
        user.login = login;
        user.email = email;
        user.password = password;
        user.sex = text(request, "sex");
        users.put(user.id, user);
        return loggedIn(user, text(request, "uniqueDeviceID"));
    }

    private JsonObject authorize(JsonObject request) {
        for (User user : users.values()) {
            if (user.login.equals(text(request, "login"))) {
                if (!user.password.equals(text(request, "password"))) return result("badPassword");
                return loggedIn(user, text(request, "uniqueDeviceID"));
            }
        }
        return result("loginNotExist");
    }

    /** The user's device with this unique id, made on its first login. */
    private JsonObject loggedIn(User user, String uniqueDeviceID) {
        Device device = null;
        for (Device known : devices.values())
            if (known.user == user && known.uniqueDeviceID.equals(uniqueDeviceID)) device = known;
        if (device == null) {
            device = new Device();
            device.id = newId();
            device.user = user;
            device.uniqueDeviceID = uniqueDeviceID;
            devices.put(device.id, device);
        }
        JsonObject answer = result("request_OK");
        answer.addProperty("user_id", Integer.toString(user.id));
        answer.addProperty("login", user.login);
        answer.addProperty("dbDevice_id", Integer.toString(device.id));
        return answer;
    }

    /**
     * searchType 0 name, 1 description, 2 megalink, 3 MD5; an empty value finds everything. One page
     * of PAGE_SIZE files from the offset watchedItems on, in the order they were shared.
     */
    synchronized JsonArray search(int searchType, String value, int watchedItems) {
        String wanted = value.toLowerCase();
        List<SharedItem> found = new ArrayList<>();
        for (SharedItem item : items.values()) {
            if (item.isDir) continue;
            String field = searchType == 0 ? item.name : searchType == 1 ? "" : searchType == 2 ? megalink(item) : item.md5;
            if (field.toLowerCase().contains(wanted)) found.add(item);
        }
        JsonArray page = new JsonArray();
        for (int i = watchedItems; i < found.size() && i < watchedItems + PAGE_SIZE; i++) {
            SharedItem item = found.get(i);
            JsonObject file = new JsonObject();
            file.addProperty("file_id", Integer.toString(item.id));
            file.addProperty("filename", item.name);
            file.addProperty("desc", "");
            file.addProperty("md5HashOfFile", item.md5);
            file.addProperty("megalink", megalink(item));
            file.addProperty("fileSize_Mb", Float.toString(round(item.sizeBytes / 1048576f)));
            file.addProperty("fileSize_Gb", Float.toString(round(item.sizeBytes / 1073741824f)));
            file.addProperty("likesCount", Integer.toString(item.likes));
            file.addProperty("dislikesCount", Integer.toString(item.dislikes));
            file.addProperty("device_id", Integer.toString(item.device.id));
            file.addProperty("user_id", Integer.toString(item.device.user.id));
            file.addProperty("osType", 0);
            file.addProperty("isOnline", item.device.dataChannel != null ? 1 : 0);
            file.addProperty("fileBlocksCount", item.blocksCount);
            file.addProperty("isFTCOnline", item.device.fileChannel != null);
            page.add(file);
        }
        return page;
    }

    static String megalink(SharedItem item) {
        return "megashare://" + item.id + "/" + item.md5;
    }

    private static float round(float value) {
        return Math.round(value * 100) / 100f;
    }

    static JsonObject result(String result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", result);
        return answer;
    }

    static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
