/*
 * Maintains one WebSocket channel to the file-transfer server, with automatic reconnection and
 * request/response matching. connectToServer opens the socket on a new thread, and this object
 * receives the library's events itself; onConnected resets the retry delay, stops the reconnect
 * timer, notifies the connection listener and sends an identification command. sendMessage encodes
 * outgoing JSON and, when given a callback, queues it under the command name so parseAnswer can
 * pass the first matching decoded reply to it once. Failures and disconnects all lead to
 * tryToReconnect, which starts a timer that calls reconnectToServer, unless closeConnection has
 * marked the channel closed on purpose.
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

public class FileTransferWSConnector extends WebSocketAdapter {
    public WebSocket webSocket;//объеккт сокет-соединения
    /**
     * A failed connect raises this to 180000 ms and onConnected restores 18000. So after one
     * failed attempt, the next timed retry waits three minutes instead of 18 seconds.
     */
    public int reconnectDelay = 18000; //задержка первой попытки переподключения, мс
    public Boolean tryToReconnectFlag = false;//флаг того, что будет производиться переподключение
    /**
     * Keeps tryToReconnect from scheduling a second timer. It is set while an attempt is running
     * or scheduled, and cleared on connect or on connect failure. It is volatile because the
     * socket, timer and worker threads all read it.
     */
    public volatile Boolean isReconnectingNow = false;
    /**
     * Never cleared in this class, so after closeConnection this instance stops reconnecting and
     * stops identification retries for good.
     */
    volatile boolean closedOnPurpose = false;//канал закрыт намеренно (closeConnection) и больше не переподключается
    /**
     * Set only by the identifyFTC reply, and reset to false whenever a reconnect is scheduled.
     */
    public Boolean isIdentified = false;//прошёл ли канал идентификацию на сервере
    Timer reconnectTimer;
    /**
     * Lets the anonymous Runnable register this connector as the socket listener, since this
     * inside the Runnable means the Runnable.
     */
    FileTransferWSConnector connectorInstance = this;
    OnWebSockConnectedListener connectionCallback;//обратный вызов на прослушиватель результата попытки установления соединения
    /**
     * Each entry maps "command" to the command string and "callback" to its listener.
     * Copy-on-write lets parseAnswer iterate while other threads add entries, and lets it remove
     * entries during the loop without ConcurrentModificationException.
     */
    CopyOnWriteArrayList<HashMap<String, Object>> responseCallbacks = new CopyOnWriteArrayList<>();//пишут потоки отправки, читает поток сокета
    OnServerResponseListener inputCommandsListener;//обратный вызов на прослушиватель результата выполнения команды, полученного от сервера
    OnWebSockDisconnectedListener closeConnectionCallback;//обратный вызов при закрытии соединения с сервером
    OnWebSockDisconnectedListener mainDisconnectionListener;//основной обратный вызов при закрытии соединения с сервером
    String targetURL;

    //КОНСТРУКТОР
    public FileTransferWSConnector(OnWebSockConnectedListener listener, String targetURL) {
        // Connecting starts inside the constructor, so the listener must be ready to get
        // onWebSockConnected or onWebSockConnectionError from another thread right after
        // construction.
        this.connectionCallback = listener; //инициализируем колбек...
        this.targetURL = targetURL;
        connectToServer();//функция подключения к серверу
    }

    /**
     * The callback is registered before sending, so a fast reply cannot arrive ahead of its entry.
     * Callbacks are matched by command name only, so two pending requests with the same command
     * are answered in the order they were registered. Sending goes through whatever socket
     * connectToServer or reconnectToServer last assigned.
     */
    public void sendMessage(String command, String jsonDataModel, @Nullable OnServerResponseListener mCallback) {
        if (mCallback != null) {
            HashMap<String, Object> thisCallback = new HashMap<>();
            thisCallback.put("command", command);
            thisCallback.put("callback", mCallback);
            responseCallbacks.add(thisCallback);
        }

        //кодируем строку перед отправкой
        String encoded = ThisApp.getHelpFuncs().encodeString(jsonDataModel);

        //sending
        webSocket.sendText(encoded, true);
    }

    //ОСНОВНЫЕ ФУНКЦИИ
    public void connectToServer() {
        // connect() blocks, so it runs on its own thread and this method returns before the
        // outcome is known.
        Thread wsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Set from the start so that tryToReconnect calls made during the attempt do
                // nothing.
                isReconnectingNow = true;
                try {
                    WebSocketFactory factory = new WebSocketFactory();
                    // A new socket is built on every call, and the listener, the 15 s ping
                    // interval and permessage-deflate must all be set on it before connect().
                    webSocket = factory.createSocket(targetURL);
                    //добавление прослушивателя событий
                    webSocket.addListener(connectorInstance);
                    //задаем интервал пинга
                    webSocket.setPingInterval(15000);
                    //сжатие сообщений
                    webSocket.addExtension("permessage-deflate");
                    //устанавливаем соединение
                    webSocket.connect();
                } catch (WebSocketException e) {
                    ThisApp.getLogHelper().logError("FileTransferWSConnector", "Ошибка открытия соединения через сокет КПФ");
                    e.printStackTrace();

                    // On failure the listener gets a localized message and the flag is cleared so
                    // tryToReconnect can go ahead. The next attempt is then delayed by 180000 ms,
                    // and it is scheduled only if a user is logged in and online mode is on.
                    connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_webError));
                    isReconnectingNow = false;
                    reconnectDelay = 180000;
                    //обновим значок
                    ThisApp.getConnectionServiceInstance().setNotifiIcon(4);

                    if (ThisApp.getGlobals().userIsLogged) {
                        if (ThisApp.getGlobals().isBeOnline())
                            tryToReconnect();
                    }
                } catch (IOException e) {
                    ThisApp.getLogHelper().logError("FileTransferWSConnector", "Ошибка открытия соединения через сокет КПФ");
                    e.printStackTrace();

                    // Same recovery as the branch above; only the message resource differs.
                    connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_unknownError));
                    isReconnectingNow = false;
                    reconnectDelay = 180000;
                    //обновим значок
                    ThisApp.getConnectionServiceInstance().setNotifiIcon(4);

                    if (ThisApp.getGlobals().userIsLogged) {
                        if (ThisApp.getGlobals().isBeOnline())
                            tryToReconnect();
                    }
                }
            }
        });
        wsThread.start();
    }

    /**
     * Handles three cases. With no socket yet it falls back to a full connectToServer. An open
     * socket is disconnected and replaced by recreate(), which builds a new socket with the same
     * settings. A closed socket is only recreated and connected. It is normally called from the
     * reconnect timer thread.
     */
    public void reconnectToServer() {
        Thread wsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                isReconnectingNow = true;
                if (webSocket == null) {
                    connectToServer();
                } else if (webSocket.isOpen()) {
                    // This disconnect fires onDisconnected, which may call tryToReconnect;
                    // isReconnectingNow is already set, so that call schedules nothing.
                    webSocket.disconnect();

                    try {
                        webSocket = webSocket.recreate();
                        webSocket.connect();
                    } catch (WebSocketException e) {
                        ThisApp.getLogHelper().logError("FileTransferWSConnector", "Ошибка открытия соединения через сокет КПФ ");
                        e.printStackTrace();
                        connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_webError));
                        isReconnectingNow = false;
                        reconnectDelay = 180000;
                        //обновим значок
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(4);

                        if (ThisApp.getGlobals().userIsLogged) {
                            if (ThisApp.getGlobals().isBeOnline())
                                tryToReconnect();
                        }
                    } catch (IOException e) {
                        ThisApp.getLogHelper().logError("FileTransferWSConnector", "Ошибка открытия соединения через сокет КПФ");
                        e.printStackTrace();
                        connectionCallback.onWebSockConnectionError(ThisApp.getAppContext().getResources().getString(R.string.webSockConnectionErrorText_unknownError));
                        isReconnectingNow = false;
                        reconnectDelay = 180000;
                        //обновим значок
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(4);

                        if (ThisApp.getGlobals().userIsLogged) {
                            if (ThisApp.getGlobals().isBeOnline())
                                tryToReconnect();
                        }
                    }
                } else {
                    // In this branch a failure is neither logged nor reported to the connection
                    // listener; only the delay, the icon and the retry are updated.
                    try {
                        webSocket = webSocket.recreate();
                        webSocket.connect();
                    } catch (WebSocketException | IOException e) {
                        e.printStackTrace();

                        isReconnectingNow = false;
                        reconnectDelay = 180000;
                        //обновим значок
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(4);

                        if (ThisApp.getGlobals().userIsLogged) {
                            if (ThisApp.getGlobals().isBeOnline())
                                tryToReconnect();
                        }
                    }
                }
            }
        });
        wsThread.start();
    }

    /**
     * closedOnPurpose is set first, so the disconnect event that follows neither notifies the main
     * listener nor reconnects. The callback then fires from onDisconnected if the socket was open,
     * or straight away otherwise, so the caller is told either way.
     */
    public void closeConnection(@Nullable OnWebSockDisconnectedListener mCallBack) {
        closeConnectionCallback = mCallBack;
        closedOnPurpose = true;
        //отменяем таймер переподключения
        if (reconnectTimer != null)
            reconnectTimer.cancel();

        if (webSocket != null && webSocket.isOpen()) {
            webSocket.disconnect();
        } else if (closeConnectionCallback != null) {
            closeConnectionCallback.onWebSockDisconnected();
        }
    }

    //EVENTS
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        // Runs once connect() succeeds. Resetting the delay and stopping the timer ends the retry
        // cycle. Identification is sent on every connection, reconnects included, and closeAllFTC
        // is called each time.
        super.onConnected(websocket, headers);

        //если соединение установилось, то необходимо отправить серверу сообщение...
        ThisApp.getLogHelper().logInfo("FileTransferWSConnector", "Соединение установлено через сокет КПФ");
        isReconnectingNow = false;
        reconnectDelay = 18000; //сбрасываем задержку следующей попытки переподключения
        stopReconnectionTimer();

        //прослушиватель
        connectionCallback.onWebSockConnected();

        //идентифицируем канал
        identifyChanel();

        //закрываем все соединения КПФ
        ThisApp.getConnectionServiceInstance().closeAllFTC();
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        // closeConnectionCallback stays set after closeConnection, so it fires on every later
        // disconnect, not just once.
        super.onDisconnected(websocket, serverCloseFrame, clientCloseFrame, closedByServer);
        ThisApp.getLogHelper().logInfo("FileTransferWSConnector", "Соединение разорвано через сокет КПФ");
        //обновим значок
        ThisApp.getConnectionServiceInstance().setNotifiIcon(5);

        //ОБЯЗАТЕЛЬНО!!
        if (closeConnectionCallback != null)
            closeConnectionCallback.onWebSockDisconnected();

        //канал, закрытый намеренно, уже заменён или отброшен владельцем: его поздний разрыв не трогает текущие каналы
        if (!closedOnPurpose)
            mainDisconnectionListener.onWebSockDisconnected();

        // For a deliberate close this call does nothing, because tryToReconnect refuses when
        // closedOnPurpose is set.
        if (ThisApp.getGlobals().userIsLogged) {
            if (ThisApp.getGlobals().isBeOnline())
                tryToReconnect();
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, String message) {
        // The literal "pong" is checked before decoding. Every other message is decoded and parsed
        // as a SimpleAnswer.
        if (message.equals("pong")) {
            ThisApp.getLogHelper().logInfo("FileTransferWSConnector", "PONG!");
        } else {
            //сообщение декодируется...
            parseAnswer(ThisApp.getHelpFuncs().decodeString(message));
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
        ThisApp.getLogHelper().logError("FileTransferWSConnector", "Ошибка соединения через сокет КПФ: " + cause.getMessage());
        ThisApp.getConnectionServiceInstance().setNotifiIcon(5);
        // Reconnects only if the socket has actually closed; errors on an open socket are just
        // logged and change the icon.
        if (!websocket.isOpen()) {
            if (ThisApp.getGlobals().userIsLogged) {
                if (ThisApp.getGlobals().isBeOnline()) {
                    tryToReconnect();
                }
            }
        }
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) {
        //обновим значок
        ThisApp.getConnectionServiceInstance().setNotifiIcon(5);
        // Follows the same rule as onError, but does not log the cause.
        if (!websocket.isOpen()) {
            if (ThisApp.getGlobals().userIsLogged) {
                if (ThisApp.getGlobals().isBeOnline())
                    tryToReconnect();
            }
        }
    }

    /**
     * Finds the first pending entry whose command equals the reply's Command, calls its callback
     * and removes the entry, so each callback serves one reply. For example, with two pending
     * "identifyFTC" entries, the first reply goes only to the earlier one. inputCommandsListener
     * gets every reply, matched or not.
     */
    private void parseAnswer(String jsonString) {
        Gson gson = new Gson();
        SimpleAnswer simpleAnswer = gson.fromJson(jsonString, SimpleAnswer.class);
        //проверяем все коллбеки...
        for (HashMap<String, Object> thisElement : responseCallbacks) {
            String thisCmd = (String) thisElement.get("command");
            if (thisCmd.equals(simpleAnswer.Command)) {
                OnServerResponseListener thisCallback = null;
                if (thisElement.get("callback") != null)
                    thisCallback = (OnServerResponseListener) thisElement.get("callback");
                if (thisCallback != null) {
                    thisCallback.OnResult(simpleAnswer.Status, simpleAnswer.StatusCode, simpleAnswer.MessageToUser, simpleAnswer.Command, simpleAnswer.Data);
                    responseCallbacks.remove(thisElement);
                    break;
                }
            }
        }
        //прослушиватель дополнительный => не удаляется !!!!
        if (inputCommandsListener != null)
            inputCommandsListener.OnResult(simpleAnswer.Status, simpleAnswer.StatusCode, simpleAnswer.MessageToUser, simpleAnswer.Command, simpleAnswer.Data);

    }

    //FUNCTIONS
    public synchronized void tryToReconnect() {
        // The check and the flag update happen under one lock, so concurrent callers (socket
        // events and failed connect threads) schedule at most one timer. Identification is cleared
        // because the next connection must identify again.
        if (!isReconnectingNow && !closedOnPurpose) {
            isIdentified = false;
            tryToReconnectFlag = true;
            //выставляем флаг, что производится переподключение
            this.isReconnectingNow = true;
            startReconnectionTimer();
        }
    }

    /**
     * Any existing timer is replaced, since a cancelled Timer cannot be reused. The task first
     * runs after reconnectDelay and then every 600000 ms, until onConnected or closeConnection
     * cancels it. Each run does nothing while no user is logged in.
     */
    private void startReconnectionTimer() {
        if (this.reconnectTimer != null) {
            this.reconnectTimer.cancel();
            this.reconnectTimer = new Timer();
        } else
            this.reconnectTimer = new Timer();

        this.reconnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (ThisApp.getGlobals().userIsLogged) {
                    ThisApp.getLogHelper().logInfo("FileTransferWSConnector", "Попытка переподключения КПФ.");
                    //пытаемся переподключиться
                    reconnectToServer();
                }
            }
        }, reconnectDelay, 600000); // при первоначальном запуске через reconnectDelay мс а потом каждые 10 минут...
    }

    /**
     * The field is set to null so startReconnectionTimer creates a fresh Timer next time.
     */
    public void stopReconnectionTimer() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Sends identifyFTC and gets its reply through the callback queue. Any status other than "OK"
     * schedules another attempt after 1000 ms on a daemon timer, repeating until it succeeds or
     * the channel is closed on purpose. Each retry registers a new callback.
     */
    void identifyChanel() {
        ThisApp.getLogHelper().logInfo("FileTransferWSConnector", "Попытка идентифицировать сокет КПФ");
        SimpleCommand simpleCommand = ThisApp.getHelpFuncs().createSimpleCommand("identifyFTC");
        Gson gson = new Gson();
        String newJSON = gson.toJson(simpleCommand);

        sendMessage("identifyFTC", newJSON, new OnServerResponseListener() {
            @Override
            public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                ThisApp.getLogHelper().logInfo("FileTransferWSConnector", Message + " Cокет КПФ.");
                if (Status.equals("OK")) {
                    isIdentified = true;
                } else {
                    isIdentified = false;
                    //повторяем идентификацию через секунду, чтобы не заваливать сервер запросами (пока канал не закрыт намеренно)
                    final Timer identifyRetry = new Timer(true);
                    identifyRetry.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            identifyRetry.cancel(); //задача разовая: поток таймера завершится после неё
                            if (!closedOnPurpose) identifyChanel();
                        }
                    }, 1000);
                }
            }
        });
    }

    public void setInputCommandsListener(OnServerResponseListener listener) {
        this.inputCommandsListener = listener;
    }

    /**
     * onDisconnected calls this listener without a null check unless the close was deliberate, so
     * it must be set before the first such disconnect.
     */
    public void setOnDisconnectListener(OnWebSockDisconnectedListener listener) {
        this.mainDisconnectionListener = listener;
    }

    /**
     * Both methods are called on background threads, not the UI thread.
     */
    public interface OnWebSockConnectedListener {
        void onWebSockConnected();

        void onWebSockConnectionError(String errorMessage);
    }

    public interface OnServerResponseListener {
        void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data);
    }

    public interface OnWebSockDisconnectedListener {
        void onWebSockDisconnected();
    }
}
