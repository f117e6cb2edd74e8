package ru.zenvaro.megashare.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;

import ru.zenvaro.megashare.backend.Backend.Device;
import ru.zenvaro.megashare.backend.Backend.Download;
import ru.zenvaro.megashare.backend.Backend.SharedItem;

/**
 * One WebSocket channel of the service replacement: the data channel (port 9001) or the file
 * channel (port 9002). Messages both ways are JSON in the app's wire encoding (XOR with the app's
 * key, then Base64); every message is answered with a SimpleAnswer whose Command is the command
 * answered. On the file channel a block request goes to the sharing device as giveMeFileBlock_,
 * and its takeMyFileBlock goes back to the asking device as the answer to giveMeFileBlock.
 */
class Channel extends WebSocketServer {
    private static final byte[] KEY = "XOR_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

    private final Backend backend;
    private final String path;
    private final boolean files;

    Channel(Backend backend, int port, String path, boolean files) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.backend = backend;
        this.path = path;
        this.files = files;
        setReuseAddr(true);
    }

    static String encode(String text) {
        return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
    }

    static String decode(String text) {
        return new String(xor(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    private static byte[] xor(byte[] bytes) {
        byte[] result = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) result[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
        return result;
    }

    @Override
    public void onOpen(WebSocket connection, ClientHandshake handshake) {
        if (!handshake.getResourceDescriptor().equals(path)) connection.close(1008, "no such channel");
    }

    @Override
    public void onClose(WebSocket connection, int code, String reason, boolean remote) {
        synchronized (backend) {
            for (Device device : backend.devices.values()) {
                if (device.dataChannel == connection) device.dataChannel = null;
                if (device.fileChannel == connection) device.fileChannel = null;
            }
        }
    }

    @Override
    public void onError(WebSocket connection, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onMessage(WebSocket connection, String message) {
        JsonObject command = Backend.gson.fromJson(decode(message), JsonObject.class);
        String name = command.get("command").getAsString();
        JsonObject params = command.has("params") ? command.getAsJsonObject("params") : new JsonObject();
        JsonElement data;
        synchronized (backend) {
            Device device = backend.devices.get(parseInt(Backend.text(command, "dbDevice_id")));
            if (device == null) {
                send(connection, "ERROR", "unknownDevice", "Unknown device.", name, null);
                return;
            }
            try {
                data = files ? fileCommand(connection, device, name, params) : dataCommand(connection, device, name, command, params);
            } catch (RuntimeException e) {
                e.printStackTrace();
                send(connection, "ERROR", "badRequest", "Bad request: " + e, name, null);
                return;
            }
        }
        // A block request passed on to the sharing device is answered by that device, not here.
        if (data != null) send(connection, "OK", "OK", "OK", name, data);
    }

    private JsonElement dataCommand(WebSocket connection, Device device, String name, JsonObject command, JsonObject params) {
        switch (name) {
            case "identifyDTC":
                device.dataChannel = connection;
                return new JsonObject();
            case "syncSharedData":
                return sync(device, command);
            case "clearSharedData":
                backend.items.values().removeIf(item -> item.device == device);
                return new JsonObject();
            case "searchFiles":
                return backend.search(params.get("searchType").getAsInt(), Backend.text(params, "searchValue"),
                        params.get("watchedItems").getAsInt());
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    private JsonElement fileCommand(WebSocket connection, Device device, String name, JsonObject params) {
        switch (name) {
            case "identifyFTC":
                device.fileChannel = connection;
                return new JsonObject();
            case "createNewDownload": {
                SharedItem file = backend.items.get(parseInt(Backend.text(params, "file_id")));
                if (file == null || file.isDir) throw new IllegalArgumentException("no such file");
                JsonObject answer = new JsonObject();
                if (!device.user.premium) {
                    answer.addProperty("needPremium", 1);
                    return answer;
                }
                Download download = new Download();
                download.id = backend.newId();
                download.fileId = file.id;
                download.downloader = device;
                backend.downloads.put(download.id, download);
                answer.addProperty("needPremium", 0);
                answer.addProperty("download_id", download.id);
                answer.addProperty("file_id", file.id);
                answer.addProperty("canStartDownload", file.device.fileChannel != null);
                return answer;
            }
            case "canStartDownload": {
                Download download = backend.downloads.get(parseInt(Backend.text(params, "download_id")));
                SharedItem file = download == null ? null : backend.items.get(download.fileId);
                JsonObject answer = new JsonObject();
                answer.addProperty("download_id", parseInt(Backend.text(params, "download_id")));
                answer.addProperty("file_id", parseInt(Backend.text(params, "file_id")));
                answer.addProperty("canStartDownload", file != null && file.device.fileChannel != null);
                return answer;
            }
            case "giveMeFileBlock": {
                JsonObject request = params.getAsJsonObject("blockRequest");
                SharedItem file = backend.items.get(request.get("file_id").getAsInt());
                if (file == null || file.device.fileChannel == null)
                    throw new IllegalStateException("the sharing device is offline");
                request.addProperty("downloaderDbDevice_id", device.id);
                send(file.device.fileChannel, "OK", "OK", "OK", "giveMeFileBlock_", request);
                return null;
            }
            case "takeMyFileBlock": {
                JsonObject block = params.getAsJsonObject("byteBlock");
                Device downloader = backend.devices.get(block.get("downloaderDevice_id").getAsInt());
                if (downloader != null && downloader.fileChannel != null) {
                    JsonObject answer = new JsonObject();
                    answer.add("byteBlock", block);
                    send(downloader.fileChannel, "OK", "OK", "OK", "giveMeFileBlock", answer);
                }
                return new JsonObject();
            }
            case "removeDownload":
                backend.downloads.remove(parseInt(Backend.text(params, "download_id")));
                return new JsonObject();
            case "clearAllDeviceDownloads":
                backend.downloads.values().removeIf(download -> download.downloader == device);
                return new JsonObject();
            case "setDownloadCompleted":
            case "setDownloadError": {
                Download download = backend.downloads.get(parseInt(Backend.text(params, "download_id")));
                if (download != null) download.state = name.equals("setDownloadCompleted") ? "completed" : "error";
                return new JsonObject();
            }
            default:
                throw new IllegalArgumentException("unknown command " + name);
        }
    }

    /**
     * Stores the new dirs (with their child trees) and files of the device, answers their ids, and
     * drops what the device sends for removal (a dir with all below it).
     */
    private JsonElement sync(Device device, JsonObject command) {
        JsonObject ids = new JsonObject();
        ids.add("newDirsIds", new JsonArray());
        ids.add("newFilesIds", new JsonArray());
        for (JsonElement dir : array(command, "dirsForSync")) store(device, dir.getAsJsonObject(), null, ids);
        for (JsonElement file : array(command, "filesForSync")) store(device, file.getAsJsonObject(), null, ids);
        for (JsonElement file : array(command, "filesForRemove"))
            remove(device, parseInt(Backend.text(file.getAsJsonObject(), "file_id")));
        for (JsonElement dir : array(command, "dirsForRemove"))
            remove(device, parseInt(Backend.text(dir.getAsJsonObject(), "dir_id")));
        return ids;
    }

    private void store(Device device, JsonObject object, SharedItem parent, JsonObject ids) {
        boolean isDir = Backend.text(object, "isDir").equals("1");
        String path = Backend.text(object, isDir ? "dirnameWithPath" : "filenameWithPath");
        SharedItem item = null;
        for (SharedItem known : backend.items.values())
            if (known.device == device && known.isDir == isDir && known.path.equals(path)) item = known;
        if (item == null) {
            item = new SharedItem();
            item.id = backend.newId();
            item.isDir = isDir;
            item.device = device;
            item.path = path;
            item.name = Backend.text(object, isDir ? "dirname" : "filename");
            item.md5 = Backend.text(object, isDir ? "md5HashOfDir" : "md5HashOfFile");
            item.sizeBytes = Long.parseLong(Backend.text(object, isDir ? "dirSize_bytes" : "fileSize_bytes"));
            item.blocksCount = isDir ? 0 : parseInt(Backend.text(object, "blocksCount"));
            if (parent != null) {
                item.parentId = parent.id;
                item.firstParentId = parent.firstParentId != 0 ? parent.firstParentId : parent.id;
            } else {
                item.parentId = parseInt(Backend.text(object, "parentDir_id"));
                item.firstParentId = parseInt(Backend.text(object, "firstParentDir_id"));
            }
            backend.items.put(item.id, item);
            JsonObject answer = new JsonObject();
            String kind = isDir ? "Dir" : "File";
            answer.addProperty("md5HashOf" + kind, item.md5);
            answer.addProperty(isDir ? "dirnameWithPath" : "filenameWithPath", item.path);
            answer.addProperty(isDir ? "dir_id" : "file_id", Integer.toString(item.id));
            answer.addProperty("parentDir_id", Integer.toString(item.parentId));
            answer.addProperty("firstParentDir_id", Integer.toString(item.firstParentId));
            ids.getAsJsonArray(isDir ? "newDirsIds" : "newFilesIds").add(answer);
        }
        if (isDir) for (JsonElement child : array(object, "childs")) store(device, child.getAsJsonObject(), item, ids);
    }

    private void remove(Device device, int id) {
        SharedItem item = backend.items.get(id);
        if (item == null || item.device != device) return;
        backend.items.remove(id);
        List<Integer> below = new ArrayList<>();
        for (SharedItem other : backend.items.values()) if (other.parentId == id) below.add(other.id);
        for (int child : below) remove(device, child);
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? new JsonArray() : value.getAsJsonArray();
    }

    private static int parseInt(String value) {
        try {
            return (int) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static void send(WebSocket connection, String status, String code, String message, String command, JsonElement data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("Status", status);
        answer.addProperty("StatusCode", code);
        answer.addProperty("MessageToUser", message);
        answer.addProperty("Command", command);
        if (data != null) answer.add("Data", data);
        if (connection.isOpen()) connection.send(encode(answer.toString()));
    }
}
