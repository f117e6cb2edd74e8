/*
 * Android service that keeps two WebSocket channels open to the server: a data channel, and a file
 * channel that is created only after the server answers "identifyDTC" with OK on the data channel.
 * On each start it registers itself in ThisApp, shows a status notification in the foreground,
 * connects if the user is logged in, and starts a timer that retries the data channel. The file
 * channel answers "giveMeFileBlock_" requests by reading the block in the background and replying
 * with "takeMyFileBlock" carrying the block in base64. When the data channel disconnects, the file
 * channel is closed. createNewDTC, createNewFTC and closeFTC share the service's lock, so a
 * connect callback sees its channel field already set.
 */
package ru.zenvaro.megashare.utils.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.main;
import ru.zenvaro.megashare.managers.DataTransferWSConnector;
import ru.zenvaro.megashare.managers.FileIOHelper;
import ru.zenvaro.megashare.managers.FileTransferWSConnector;
import ru.zenvaro.megashare.models.global.BlockRequest;
import ru.zenvaro.megashare.models.global.ByteBlock;
import ru.zenvaro.megashare.models.output.SimpleCommand;

public class ConnectionService extends Service {

    /**
     * Data channel. It is null until runDTC creates it and again after closeAllSockets.
     */
    public DataTransferWSConnector mainChanel;
    /**
     * File channel. It is created only on an identifyDTC confirmation, and closeFTC sets it back
     * to null.
     */
    public FileTransferWSConnector ftcChanel;

    /**
     * Periodic check that restarts the data channel. startTimerForCheckAndRunDTC replaces it and
     * onDestroy cancels it.
     */
    Timer DTCRunningCheckTimer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start registers this instance and clears the starting flag, so a service created anew
        // after a stop (restartConnectService) takes over from the destroyed one.
        if (ThisApp.getConnectionServiceInstance() != ConnectionService.this) {
            ThisApp.setConnectionServiceInstance(ConnectionService.this);
            ThisApp.connServiceStarting = false;
        }
        // The icon starts as red offline and turns green only when the data socket connects.
        setNotifiIcon(0);
        // runDTC checks login and network again. The timer below covers the cases where neither
        // held at start.
        if (ThisApp.getGlobals().userIsLogged) runDTC();
        startTimerForCheckAndRunDTC();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The check timer and both channels end with the service, and a destroyed instance no
        // longer counts as running, so the app's watchdog or main's resume starts a new one.
        if (DTCRunningCheckTimer != null) DTCRunningCheckTimer.cancel();
        closeAllSockets();
        if (ThisApp.getConnectionServiceInstance() == ConnectionService.this)
            ThisApp.setConnectionServiceInstance(null);
        ThisApp.connServiceStarting = false;
        // Uses the same notification ID 1808 that setNotifiIcon passes to startForeground.
        ThisApp.getHelpFuncs().hideNotifi(1808, ThisApp.getAppContext());
    }

    public ConnectionService() {
    }

    /**
     * Binding is not supported, so clients can only start and stop the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Does nothing unless the user is logged in and online. Each call first drops both channels,
     * so calling it while connected forces a fresh connection. Exceptions are printed and
     * swallowed.
     */
    public void runDTC() {
        if (ThisApp.getGlobals().userIsLogged && ThisApp.getGlobals().isBeOnline()) {
            try {
                closeAllSockets();
                createNewDTC();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * The connector is given socketServiceURL, and it takes the connect listener before anything
     * else. The disconnect and command listeners are attached only inside onWebSockConnected. A
     * connection error is not handled here.
     */
    private synchronized void createNewDTC() {
        mainChanel = new DataTransferWSConnector(new DataTransferWSConnector.OnWebSockConnectedListener() {
            @Override
            public void onWebSockConnected() {
                // The socket can connect before the constructor returns: wait until mainChanel holds it.
                synchronized (ConnectionService.this) { }
                setNotifiIcon(1);
                mainChanel.setOnDisconnectListener(new DataTransferWSConnector.OnWebSockDisconnectedListener() {
                    @Override
                    public void onWebSockDisconnected() {
                        // Losing the data channel takes down only the file channel. The
                        // notification icon and mainChanel are left as they are.
                        closeFTC();
                    }
                });
                mainChanel.setInputCommandsListener(new DataTransferWSConnector.OnServerResponseListener() {
                    @Override
                    public void OnResult(String Status, String StatusCode, String Message, String Command, JsonElement Data) {
                        // Commands other than identifyDTC are ignored on the data channel.
                        switch (Command) {
                            case "identifyDTC":
                                // Сервер подтвердил подключение к "Каналу передачи данных" — открываем канал передачи файлов.
                                // A refused identify is sent again, and only the confirmation opens it.
                                if (Status.equals("OK")) createNewFTC();
                                break;
                        }
                    }
                });
            }
            @Override
            public void onWebSockConnectionError(String errorText) {

            }
        }, ThisApp.getGlobals().socketServiceURL);
    }

    /**
     * Connects to socketServiceURL_FTC. A connection error or a disconnect runs closeFTC, which
     * clears ftcChanel, so the next identifyDTC confirmation builds a new file channel.
     */
    private synchronized void createNewFTC() {
        ftcChanel = new FileTransferWSConnector(new FileTransferWSConnector.OnWebSockConnectedListener() {
            @Override
            public void onWebSockConnected() {
                // As in createNewDTC: wait until ftcChanel holds the connected socket.
                synchronized (ConnectionService.this) { }
                ftcChanel.setOnDisconnectListener(new FileTransferWSConnector.OnWebSockDisconnectedListener() {
                    @Override
                    public void onWebSockDisconnected() {

                        closeFTC();
                    }
                });
                ftcChanel.setInputCommandsListener(new FileTransferWSConnector.OnServerResponseListener() {
                    @Override
                    public void OnResult(String Status, String StatusCode, String Message, String Command, final JsonElement Data) {
                        switch (Command) {
                            case "giveMeFileBlock_":
                                // Reading the file runs on a background thread through AsyncJob,
                                // so the socket listener returns at once.
                                AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
                                    @Override
                                    public void doOnBackground() {
                                        // The request carries the file's database ID, the count of
                                        // blocks the requester already has, and the requester's
                                        // device ID.
                                        final BlockRequest blockRequest = new Gson().fromJson(Data.getAsJsonObject(), BlockRequest.class);
                                        try {
                                            // The file ID is turned into a string to look up the
                                            // full path in the database. The call passes 4096 and
                                            // the downloaded block count. If it throws
                                            // IOException, the trace is printed and no reply is
                                            // sent.
                                            ThisApp.getFileIOHelper().getByteBlockFromFile(ThisApp.getDBhelper().getFullPathOfFileByID(Integer.toString(blockRequest.getFile_id())), 4096, blockRequest.getDownloadedBlocksCount(), new FileIOHelper.OnReadCompleteListener() {
                                                @Override
                                                public void onReadComplete(String bytesInBase64Format) {
                                                    SimpleCommand outputSimpleCommand = new SimpleCommand();
                                                    outputSimpleCommand.command = "takeMyFileBlock";
                                                    ByteBlock byteBlock = new ByteBlock();
                                                    // Integer.parseInt throws if the global dbDevice_id
                                                    // is not numeric, and in that case no block is sent.
                                                    byteBlock.setUploaderDevice_id(Integer.parseInt(ThisApp.getGlobals().dbDevice_id));
                                                    byteBlock.setDownloaderDevice_id(blockRequest.getDownloaderDbDevice_id());
                                                    byteBlock.setBase64Block(bytesInBase64Format);
                                                    outputSimpleCommand.params.put("byteBlock", byteBlock);
                                                    // Gson serializes the whole SimpleCommand, so the
                                                    // reply also carries the user_id and dbDevice_id it
                                                    // took when it was constructed.
                                                    String jsonStr = new Gson().toJson(outputSimpleCommand, SimpleCommand.class);
                                                    // The read finishes asynchronously, so the file
                                                    // channel is checked again here. If it has closed in
                                                    // the meantime, the block is dropped and only an
                                                    // error is logged.
                                                    if (ThisApp.isFTCOpened()) {
                                                        ThisApp.sendFTCCommand(outputSimpleCommand.command, jsonStr, null);
                                                        ThisApp.getLogHelper().logInfo("ConnectionService", "ОТПРАВИЛ байт-блок устройству с ID = " + Integer.toString(blockRequest.getDownloaderDbDevice_id()) + "!!! Смещение = " + Integer.toString(blockRequest.getDownloadedBlocksCount()));
                                                    } else {
                                                        ThisApp.getLogHelper().logError("ConnectionService", "Не смог отправить байт-блок устройству с ID = " + Integer.toString(blockRequest.getDownloaderDbDevice_id()) + "!!!");
                                                    }
                                                }
                                            });
                                        } catch (IOException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                                break;
                        }
                    }
                });
            }

            @Override
            public void onWebSockConnectionError(String errorText) {
                // Clears the failed file channel so a later confirmation can open a new one.
                closeFTC();
            }
        }, ThisApp.getGlobals().socketServiceURL_FTC);
    }

    public Boolean isDTCRunning() {
        // Returns false when no channel object exists or its socket is still being created.
        if (mainChanel != null && mainChanel.webSocket != null) return mainChanel.webSocket.isOpen();
        else return false;
    }

    /**
     * Works like isDTCRunning, but for the file channel.
     */
    public Boolean isFTCRunning() {
        if (ftcChanel != null && ftcChanel.webSocket != null) return ftcChanel.webSocket.isOpen();
        else return false;
    }

    /**
     * Returns true only when the device is online, a data channel object exists, and it is not
     * reconnecting. If mainChanel is null, as after closeAllSockets or after a start while
     * offline, this returns false, so the check timer skips runDTC.
     */
    public Boolean canRunDTCReconnect() {
        if (ThisApp.getGlobals().isBeOnline()) {
            if (mainChanel != null) {
                if (!mainChanel.isReconnectingNow) return true;
                else return false;
            } else return false;
        } else return false;
    }

    /**
     * The reconnection timer is stopped before closing so it cannot reopen this connection.
     * Clearing the references makes isDTCRunning report false. The file channel, which lives only
     * with the data channel, is closed too.
     */
    public void closeAllSockets() {
        if (mainChanel != null) {
            mainChanel.stopReconnectionTimer();
            mainChanel.closeConnection(null);
            if (mainChanel.webSocket != null) {
                mainChanel.webSocket = null;
            }
            mainChanel = null;
        }
        closeFTC();
        // After the channels are torn down, the icon goes back to red offline.
        setNotifiIcon(0);
    }

    /**
     * Called from the file channel's disconnect and error listeners and from closeAllSockets.
     * Holding the service lock keeps it from running while createNewDTC or createNewFTC is
     * assigning a field.
     */
    public synchronized void closeFTC() {
        if (ftcChanel != null) {
            ftcChanel.stopReconnectionTimer();
            ftcChanel.closeConnection(null);
            if (ftcChanel.webSocket != null) {
                ftcChanel.webSocket = null;
            }
            ftcChanel = null;
        }
    }

    /**
     * Has no body. closeFTC is what closes the file channel.
     */
    @Deprecated
    public void closeAllFTC() {
    }

    /**
     * Any earlier timer is cancelled first, so only one check runs at a time. The first check runs
     * after 30000 ms and then every 600000 ms. For example, a start at time 0 checks at 30 s, 10
     * min 30 s, 20 min 30 s, and so on.
     */
    public void startTimerForCheckAndRunDTC() {
        if (DTCRunningCheckTimer != null) {
            DTCRunningCheckTimer.cancel();
            DTCRunningCheckTimer = null;
        }
        DTCRunningCheckTimer = new Timer();
        DTCRunningCheckTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread. It reconnects only a logged-in user whose data
                // channel is not open and whose connector is not already reconnecting.
                if (ThisApp.getGlobals().userIsLogged && !isDTCRunning() && canRunDTCReconnect()) {
                    ThisApp.getLogHelper().logInfo("ConnectionService", "Попытка подключения КПД из таймера в сервисе.");
                    runDTC();
                }
            }
        }, 30000, 600000);
    }

    /**
     * Removes notification 1808 first, then rebuilds it only when showNotifiIcon is set. If that
     * flag is off, the service is left with no notification and this call does not make it
     * foreground. Status codes 0 to 5 pick the icon and text, and other values set neither.
     */
    public void setNotifiIcon(int status) {
        ThisApp.getHelpFuncs().hideNotifi(1808, ConnectionService.this);
        if (ThisApp.getGlobals().showNotifiIcon) {
            Notification.Builder notifiBuilder = new Notification.Builder(ConnectionService.this);
            // Tapping the notification opens the main activity.
            PendingIntent contentIntent = PendingIntent.getActivity(ConnectionService.this, 0, new Intent(ConnectionService.this, main.class), 0);
            notifiBuilder.setContentIntent(contentIntent);
            notifiBuilder.setContentTitle(ThisApp.getAppContext().getResources().getString(R.string.app_name));
            switch (status) {
                case 0: // Красный
                    notifiBuilder.setSmallIcon(R.drawable.ic_launcher_red_x96);
                    notifiBuilder.setContentText(ThisApp.getAppContext().getResources().getString(R.string.serviceStatus_offline));
                    break;
                case 1: // Зеленый
                    notifiBuilder.setSmallIcon(R.drawable.ic_launcher_green_x96);
                    notifiBuilder.setContentText(ThisApp.getAppContext().getResources().getString(R.string.serviceStatus_online));
                    break;
                case 2: // синий при передаче данных
                    notifiBuilder.setSmallIcon(R.drawable.ic_launcher_blue_x96);
                    notifiBuilder.setContentText(ThisApp.getAppContext().getResources().getString(R.string.serviceStatus_dataTransfer));
                    break;
                case 3: // Обычный
                    notifiBuilder.setSmallIcon(R.drawable.ic_launcher_x96);
                    notifiBuilder.setContentText(ThisApp.getAppContext().getResources().getString(R.string.serviceStatus_updatingSharedData));
                    break;
                case 4: // Красный ошибка подключения
                    notifiBuilder.setSmallIcon(R.drawable.ic_launcher_red_x96);
                    notifiBuilder.setContentText(ThisApp.getAppContext().getResources().getString(R.string.serviceStatus_offline_connError));
                    break;
                case 5: // Красный подключение потеряно
                    notifiBuilder.setSmallIcon(R.drawable.ic_launcher_red_x96);
                    notifiBuilder.setContentText(ThisApp.getAppContext().getResources().getString(R.string.serviceStatus_offline_connLost));
                    break;
            }
            Notification noti = notifiBuilder.build();
            // Repeated calls reuse ID 1808, so they replace the shown notification instead of
            // adding a new one.
            startForeground(1808, noti);
        }
    }

    /**
     * Posts on the main thread a switch to blue after 500 ms and back to green after 1000 ms. The
     * icon ends green whatever it showed before. Each step looks up the current service instance
     * from ThisApp when it runs.
     */
    public void blinkNotifiIconForTransfer() {
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(2);
                    }
                }, 500);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ThisApp.getConnectionServiceInstance().setNotifiIcon(1);
                    }
                }, 1000);
            }
        });
    }
}
