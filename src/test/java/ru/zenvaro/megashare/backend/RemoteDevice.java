/*
 * Connects a second device to the backend's file channel over a WebSocket and talks to it in the
 * same encoded JSON the app uses. Requests for blocks of its shared file are answered at once on
 * the socket thread. All other messages go into a queue that ask reads on the caller's thread, so
 * a test can send a command and wait for its matching answer.
 */
package ru.zenvaro.megashare.backend;

import android.util.Base64;

import com.google.gson.JsonObject;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.zenvaro.megashare.ThisApp;

/**
 * Test helper: another device on the service's file channel. It serves the blocks of its one
 * shared file the way the app does, and can ask for blocks itself.
 */
public class RemoteDevice extends WebSocketClient {
    /**
     * Sent as a string in every message and as a number in the block replies.
     */
    public final int dbDevice_id;
    /**
     * The only file content this device serves; block requests index into it.
     */
    private final byte[] shared;
    /**
     * Filled by onMessage on the socket thread and drained by ask on the caller's thread; the
     * blocking queue carries answers across the two.
     */
    private final LinkedBlockingQueue<JsonObject> answers = new LinkedBlockingQueue<>();

    private RemoteDevice(int dbDevice_id, byte[] shared) throws Exception {
        super(new URI("ws://127.0.0.1:9002/share-service/socket-ftc"));
        this.dbDevice_id = dbDevice_id;
        this.shared = shared;
    }

    /** Connects and identifies the file channel of that device (known to the service). */
    public static RemoteDevice connect(int dbDevice_id, byte[] shared) throws Exception {
        RemoteDevice remote = new RemoteDevice(dbDevice_id, shared);
        if (!remote.connectBlocking(5, TimeUnit.SECONDS)) throw new IllegalStateException("not connected");
        remote.ask("identifyFTC", new JsonObject());
        return remote;
    }

    /** Sends a command and returns the service's answer to it. */
    public JsonObject ask(String command, JsonObject params) throws InterruptedException {
        JsonObject message = new JsonObject();
        message.addProperty("command", command);
        message.addProperty("dbDevice_id", Integer.toString(dbDevice_id));
        message.add("params", params);
        send(Channel.encode(message.toString()));
        for (JsonObject answer; (answer = answers.poll(10, TimeUnit.SECONDS)) != null; )
            if (answer.get("Command").getAsString().equals(command)) return answer;
        throw new IllegalStateException("no answer to " + command);
    }

    @Override
    public void onMessage(String message) {
        // Every message is decoded with Channel.decode before parsing, mirroring encode in ask.
        JsonObject answer = Backend.gson.fromJson(Channel.decode(message), JsonObject.class);
        if (!answer.get("Command").getAsString().equals("giveMeFileBlock_")) {
            answers.add(answer);
            return;
        }
        JsonObject request = answer.getAsJsonObject("Data");
        // Block n starts at 4096 × n and is cut short at the end of the content. With 10000 bytes
        // and downloadedBlocksCount 2, the block runs from 8192 to 10000, which is 1808 bytes.
        int offset = 4096 * request.get("downloadedBlocksCount").getAsInt();
        byte[] block = Arrays.copyOfRange(shared, offset, Math.min(shared.length, offset + 4096));
        try {
            JsonObject byteBlock = new JsonObject();
            // The block is Base64 text without line breaks, then gzip-compressed by the app's
            // FileIOHelper. The reply names this device as uploader and echoes the downloader's id
            // from the request.
            byteBlock.addProperty("base64Block", ThisApp.getFileIOHelper().compressStringGzip(
                    Base64.encodeToString(block, Base64.NO_WRAP)));
            byteBlock.addProperty("uploaderDevice_id", dbDevice_id);
            byteBlock.addProperty("downloaderDevice_id", request.get("downloaderDbDevice_id").getAsInt());
            JsonObject params = new JsonObject();
            params.add("byteBlock", byteBlock);
            JsonObject reply = new JsonObject();
            reply.addProperty("command", "takeMyFileBlock");
            reply.addProperty("dbDevice_id", Integer.toString(dbDevice_id));
            reply.add("params", params);
            send(Channel.encode(reply.toString()));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
    }

    /**
     * Socket errors are only printed; a failure shows up as ask timing out.
     */
    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }
}
