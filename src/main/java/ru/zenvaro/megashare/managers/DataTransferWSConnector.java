/*
 * Keeps one WebSocket channel to a server URL, sends JSON commands over it and routes each decoded
 * answer to callbacks waiting on the same command name and to a general input listener. The
 * constructor starts connecting at once on a background thread. onConnected resets the retry
 * delay, notifies the owner and sends an identifyDTC command, which is resent every second until
 * the server answers "OK". While the user is logged in and online, disconnects and errors go
 * through tryToReconnect, which arms a Timer that later runs reconnectToServer. The
 * isReconnectingNow and closedOnPurpose flags gate each tryToReconnect call, and closeConnection
 * stops retries for good.
 */
package ru.zenvaro.megashare.managers;

import android.support.annotation.Nullable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.models.input.SimpleAnswer;
import ru.zenvaro.megashare.models.output.SimpleCommand;

/**
 * The object registers itself as its own socket's listener, so the overrides below are called by
 * the socket library from its threads, not from the threads of callers of sendMessage or
 * closeConnection.
 */
public class DataTransferWSConnector extends WebSocketAdapter {

    public interface OnServerResponseListener {
        /**
         * The arguments are the Status, StatusCode, MessageToUser, Command and Data fields of the
         * parsed SimpleAnswer, in that order.
         */
        void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement data);
    }

    public interface OnWebSockConnectedListener {
        void onWebSockConnected();
        void onWebSockConnectionError(String err);
    }

    public interface OnWebSockDisconnectedListener {
        void onWebSockDisconnected();
    }

    /**
     * Stays null until the connect thread's createSocket returns, and is replaced by recreate on
     * each reconnect, so a reference held by a caller can go stale.
     */
    public WebSocket webSocket;
    String targetURL;
    OnWebSockConnectedListener connectionCallback;
    OnWebSockDisconnectedListener closeConnectionCallback;
    OnWebSockDisconnectedListener mainDisconnectionListener;
    OnServerResponseListener inputCommandsListener;
    Timer reconnectTimer;
    /**
     * Used as the first delay of the next reconnect timer. onConnected sets it back to 10000 ms,
     * and every failed connect attempt sets it to 300000 ms.
     */
    public int reconnectDelay = 10 * 1000;  //время до установки коннекта через интервал времени
    public Boolean tryToReconnectFlag = false;
    /**
     * True from the start of a connect attempt, or from arming the timer, until onConnected runs
     * or the attempt fails. While it is true, tryToReconnect does nothing.
     */
    public volatile Boolean isReconnectingNow = false;
    /**
     * Becomes true only when the server answers identifyDTC with "OK". tryToReconnect and any
     * other answer set it back to false.
     */
    public Boolean isIdentified = false;
    /** Set by closeConnection: a channel closed on purpose is dropped and never reconnects. */
    volatile boolean closedOnPurpose = false;

    /**
     * Needed because inside the anonymous Runnable, this refers to the Runnable and not to the
     * connector that must be added as listener.
     */
    DataTransferWSConnector connectorInstance = this;

    /**
     * Pending replies as command/callback pairs. An answer is matched only by command name, so
     * every entry with that name fires and is removed on the first answer with it. Senders add
     * from their threads while the socket thread reads, so the list is copy-on-write.
     */
    CopyOnWriteArrayList<HashMap<String, Object>> responseCallbacks = new CopyOnWriteArrayList<>();

    /**
     * The connect attempt starts before the constructor returns. listener may therefore be called
     * from another thread at any time after that, and it must not be null, because the failure
     * paths call it without a check.
     */
    public DataTransferWSConnector(OnWebSockConnectedListener listener, String targetURL) {
        connectionCallback = listener;
        this.targetURL = targetURL;
        connectToServer();
    }

    /**
     * The callback is registered before the text is sent, so an answer that arrives quickly still
     * finds it. webSocket must already exist. The payload goes through encodeString, which mirrors
     * the decodeString applied in onTextMessage.
     */
    public void sendMessage(String command, String jsonDataModel, OnServerResponseListener mCallback) {
        HashMap<String, Object> thisCallback = new HashMap<>();
        thisCallback.put("command", command);
        thisCallback.put("callback", mCallback);
        responseCallbacks.add(thisCallback);

        String s = ThisApp.getHelpFuncs().encodeString(jsonDataModel);
        webSocket.sendText(s, true);
    }

    public void connectToServer() {
        Thread connThread = new Thread(new Runnable() {
            public void run() {
                // Set on the new thread, not before start, so tryToReconnect can still pass its
                // check for a moment after connectToServer returns.
                isReconnectingNow = true;
                try {
                    webSocket = new WebSocketFactory().createSocket(targetURL);
                    webSocket.addListener(connectorInstance);
                    // The socket pings every 15000 ms and asks for the permessage-deflate
                    // extension. connect() blocks this thread until the handshake ends, and
                    // success is reported through onConnected.
                    webSocket.setPingInterval(15000);
                    webSocket.addExtension("permessage-deflate");
                    webSocket.connect();
                } catch (WebSocketException e) {
                    ThisApp.getLogHelper().logError("DataTransferWSConnector", "Ошибка открытия соединения через сокет КПД");
                    e.printStackTrace();
                    connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_webError));
                    isReconnectingNow = false;
                    reconnectDelay = 300000; //5 minutes
                    ThisApp.getConnectionServiceInstance().setNotifiIcon(4);
                    if (ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
                        tryToReconnect();
                    }
                } catch (IOException e) {
                    ThisApp.getLogHelper().logError("DataTransferWSConnector", "Ошибка открытия соединения через сокет КПД");
                    e.printStackTrace();
                    connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_unknownError));
                    isReconnectingNow = false;
                    reconnectDelay = 300000; //5 minutes
                    ThisApp.getConnectionServiceInstance().setNotifiIcon(4);
                    if (ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
                        tryToReconnect();
                    }
                }
            }
        });
        connThread.start();
    }

    /**
     * Chooses one of three paths. With no socket yet, it delegates to connectToServer, which
     * starts a further thread. With an open socket, it disconnects and then recreates. With a
     * closed socket, it only recreates and connects.
     */
    public void reconnectToServer() {
        Thread reconnThread = new Thread(new Runnable() {
            public void run() {
                isReconnectingNow = true;
                if (webSocket == null) {
                    connectToServer();
                } else {
                    if (webSocket.isOpen()) {
                        // The disconnect fires onDisconnected. Its tryToReconnect call is ignored
                        // there, because isReconnectingNow was set to true just above.
                        webSocket.disconnect();
                        try {
                            webSocket = webSocket.recreate();
                            webSocket.connect();
                        } catch (WebSocketException e) {
                            ThisApp.getLogHelper().logError("DataTransferWSConnector", "Ошибка открытия соединения через сокет КПД ");
                            e.printStackTrace();
                            connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_webError));
                            isReconnectingNow = false;
                            reconnectDelay = 300000; //5 minutes
                            ThisApp.getConnectionServiceInstance().setNotifiIcon(4);
                            if (ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
                                tryToReconnect();
                            }
                        } catch (IOException e) {
                            ThisApp.getLogHelper().logError("DataTransferWSConnector", "Ошибка открытия соединения через сокет КПД");
                            e.printStackTrace();
                            connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_unknownError));
                            isReconnectingNow = false;
                            reconnectDelay = 300000; //5 minutes
                            ThisApp.getConnectionServiceInstance().setNotifiIcon(4);
                            if (ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
                                tryToReconnect();
                            }
                        }
                    } else {
                        try {
                            webSocket = webSocket.recreate();
                            webSocket.connect();
                        } catch (WebSocketException | IOException e) {
                            e.printStackTrace();
                            isReconnectingNow = false;
                            reconnectDelay = 300000; //5 minutes
                            ThisApp.getConnectionServiceInstance().setNotifiIcon(4);
                            if (ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
                                tryToReconnect();
                            }
                        }
                    }
                }
            }
        });
        reconnThread.start();
    }

    /**
     * mCallBack may be null. The channel is not reconnected afterwards.
     */
    public void closeConnection(@Nullable OnWebSockDisconnectedListener mCallBack) {
        closeConnectionCallback = mCallBack;
        closedOnPurpose = true;
        // Cancelling here stops an already armed retry from firing after the close.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
        // An open socket reports back through onDisconnected, which calls the stored callback.
        // Otherwise (or while the socket is still being created) it is called here, since no
        // disconnect event will come.
        if (webSocket != null && webSocket.isOpen()) {
            webSocket.disconnect();
        } else {
            if (closeConnectionCallback != null) {
                closeConnectionCallback.onWebSockDisconnected();
            }
        }

    }

    /**
     * The flag, the delay and the timer are reset before the owner is notified, and identification
     * is sent only after that.
     */
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        super.onConnected(websocket, headers);
        ThisApp.getLogHelper().logInfo("DataTransferWSConnector", "Соединение установлено через сокет КПД");
        isReconnectingNow = false;
        reconnectDelay = 10000; //10 sec
        // The reconnect timer repeats every 10 minutes. Without this cancel, it would keep calling
        // reconnectToServer and tear down the open socket.
        stopReconnectionTimer();
        connectionCallback.onWebSockConnected();
        identifyChanel();
        ThisApp.getConnectionServiceInstance().closeAllFTC();
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        ThisApp.getLogHelper().logInfo("DataTransferWSConnector", "Соединение разорвано через сокет КПД");
        ThisApp.getConnectionServiceInstance().setNotifiIcon(5);


        // A reconnect is scheduled when the user is logged in and online, unless closeConnection
        // closed the channel (tryToReconnect ignores it then).
        if (closeConnectionCallback != null) {
            // The callback stored by closeConnection is never cleared, so it fires on every later
            // disconnect of this connector as well.
            closeConnectionCallback.onWebSockDisconnected();
        }
        // No null check: setOnDisconnectListener must be called before the first disconnect. A
        // channel closed on purpose has been replaced or dropped by its owner, so its late
        // disconnect must not act on the owner's current channels.
        if (!closedOnPurpose) mainDisconnectionListener.onWebSockDisconnected();
        if (ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
            tryToReconnect();
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String message) {
        // The literal text "pong" is only logged. Any other text is decoded and then parsed as an
        // answer.
        if (message.equals("pong")) {
            ThisApp.getLogHelper().logInfo("DataTransferWSConnector", "PONG!");
        } else {
            String decodedMessage = ThisApp.getHelpFuncs().decodeString(message);
            parseAnswer(decodedMessage);
        }
    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        super.onFrameSent(websocket, frame);
    }

    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        super.onFrameUnsent(websocket, frame);
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) {
        ThisApp.getLogHelper().logError("DataTransferWSConnector", "Ошибка соединения через сокет КПД: " + cause.getMessage());

        ThisApp.getConnectionServiceInstance().setNotifiIcon(5);
        // Only a socket that is no longer open triggers a retry. Errors on an open socket change
        // the icon and are logged, nothing more.
        if (!websocket.isOpen() && ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
            tryToReconnect();
        }
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
        ThisApp.getConnectionServiceInstance().setNotifiIcon(5);
        if (!websocket.isOpen() && ThisApp.getGlobals().userIsLogged&& ThisApp.getGlobals().isBeOnline()) {
            tryToReconnect();
        }
    }

    /**
     * Runs on the socket library's thread, so every callback runs there too. Example: two pending
     * sendMessage("x") calls both fire on the first answer with Command "x" and are both removed,
     * so a second "x" answer reaches only inputCommandsListener. An answer with a null Command
     * matches no entry.
     */
    private void parseAnswer(final String jsonString) {
        Gson gson = new Gson();
        SimpleAnswer simpleAnswer = gson.fromJson(jsonString, SimpleAnswer.class);
        // iterate over a copy: matched entries are removed and callbacks may register new ones
        for (HashMap<String, Object> thisElement : new ArrayList<>(responseCallbacks)) {
            String thisCmd = (String) thisElement.get("command");
            if (thisCmd.equals(simpleAnswer.Command)) {
                OnServerResponseListener thisCallback = (OnServerResponseListener) thisElement.get("callback");
                thisCallback.OnResult(simpleAnswer.Status, simpleAnswer.StatusCode, simpleAnswer.MessageToUser, simpleAnswer.Command, simpleAnswer.Data);
                responseCallbacks.remove(thisElement);
            }
        }

        // Receives every answer, including those that already matched a pending callback.
        if (inputCommandsListener != null) {
            inputCommandsListener.OnResult(simpleAnswer.Status, simpleAnswer.StatusCode, simpleAnswer.MessageToUser, simpleAnswer.Command, simpleAnswer.Data);
        }
    }

    /**
     * synchronized so that two library callbacks, such as onError and onDisconnected, cannot both
     * pass the flag check and arm two timers.
     */
    public synchronized void tryToReconnect() {
        // Ignored while a connect or an armed timer is pending, and after closeConnection. The
        // flag is cleared only on connect, or when a connect attempt fails.
        if (!isReconnectingNow && !closedOnPurpose) {
            isIdentified = false;
            tryToReconnectFlag = true;  // ставим признак того что реконнект все еще продолжается.
            isReconnectingNow = true;
            startReconnectionTimer();
        }
    }

    /**
     * A cancelled Timer cannot be reused, so a new one is created each time. The first run comes
     * after reconnectDelay, then one every 600000 ms until it is cancelled. A failed attempt made
     * while logged in and online rearms through tryToReconnect, which replaces this timer, so
     * attempts come about every 5 minutes. The 10 minute period drives later attempts only when a
     * failure does not rearm, for example while offline.
     */
    private void startReconnectionTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = new Timer();
        } else {
            reconnectTimer = new Timer();
        }
        reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A tick while logged out does nothing, but the timer stays armed and ticks again
                // after the period.
                if (ThisApp.getGlobals().userIsLogged) {
                    ThisApp.getLogHelper().logInfo("DataTransferWSConnector", "Попытка переподключения КПД.");
                    reconnectToServer();
                }
            }
        }, reconnectDelay, 1000 * 60 * 10);
    }

    public void stopReconnectionTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
        }
    }

    /**
     * The name passed to sendMessage must equal the Command the server echoes back, or the
     * callback never matches. The command body comes from createSimpleCommand and is serialized
     * with Gson.
     */
    void identifyChanel() {
        ThisApp.getLogHelper().logInfo("DataTransferWSConnector", "Попытка идентифицировать сокет КПД");

        SimpleCommand simpleCommand = ThisApp.getHelpFuncs().createSimpleCommand("identifyDTC");
        Gson gson = new Gson();
        final String newJSON = gson.toJson(simpleCommand);

        sendMessage("identifyDTC", newJSON, new OnServerResponseListener() {
            @Override
            public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                ThisApp.getLogHelper().logInfo("DataTransferWSConnector", Message + " Cокет КПД.");
                if (Status.equals("OK")) {
                    isIdentified = true;
                } else {
                    isIdentified = false;
                    // Any status other than "OK" resends after a second, and keeps doing so until
                    // the server answers "OK" or the channel is closed.
                    final Timer identifyRetry = new Timer(true);
                    identifyRetry.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            identifyRetry.cancel(); // one-shot: its thread ends here
                            if (!closedOnPurpose) identifyChanel();
                        }
                    }, 1000);
                }
            }
        });
    }

    /**
     * May be null, in which case parseAnswer skips it. It is replaced, not added to, on each call.
     */
    public void setInputCommandsListener(OnServerResponseListener listener) {
        inputCommandsListener = listener;
    }

    /**
     * Read only in onDisconnected, and only while closedOnPurpose is false.
     */
    public void setOnDisconnectListener(OnWebSockDisconnectedListener listener) {
        mainDisconnectionListener = listener;
    }

}
