/*
 * Builds app-wide helper objects once when the process starts, keeps them in static fields and
 * hands them out through static getters, so other code needs no Context to reach them. onCreate
 * also computes the device ID and loads preferences. It wires a download listener that reports
 * finished downloads over the file-transfer channel. For a logged-in user it refreshes local user
 * data and starts the connection service. The service is tracked through a static intent and an
 * instance set through setConnectionServiceInstance, and a timer starts it again whenever no
 * instance is set. The send helpers push commands on a background job through the service's two
 * channels. All statics are filled in onCreate, so the getters return null before it runs.
 */
package ru.zenvaro.megashare;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import ru.zenvaro.megashare.managers.DBHelper;
import ru.zenvaro.megashare.managers.DataTransferWSConnector;
import ru.zenvaro.megashare.managers.DialogHelper;
import ru.zenvaro.megashare.managers.DownloadManager;
import ru.zenvaro.megashare.managers.EADialogManager;
import ru.zenvaro.megashare.managers.FileIOHelper;
import ru.zenvaro.megashare.managers.FileManager;
import ru.zenvaro.megashare.managers.FileTransferWSConnector;
import ru.zenvaro.megashare.managers.Globals;
import ru.zenvaro.megashare.managers.HelpFuncs;
import ru.zenvaro.megashare.managers.IonHelper;
import ru.zenvaro.megashare.managers.LogHelper;
import ru.zenvaro.megashare.managers.ShareManager;
import ru.zenvaro.megashare.models.output.SimpleCommand;
import ru.zenvaro.megashare.utils.services.ConnectionService;

public class ThisApp extends Application {

    /**
     * Set in onCreate to this instance; the getters and the start/stop helpers use it as the
     * Context.
     */
    private static ThisApp appContext;
    private static Globals globals_;
    private static HelpFuncs helpFuncs;
    private static EADialogManager dialogHelper;
    private static DialogHelper dialogHelper_old;
    private static DBHelper dBhelper;
    private static LogHelper logHelper;
    private static FileManager fileManager;
    private static DownloadManager downloadManager;
    private static ShareManager shareManager;
    private static FileIOHelper fileIOHelper;

    //Service
    private static Intent connectServiceIntent;
    private static ConnectionService connectServiceInstance;
    /**
     * Public so other code can read it; startConnectionService sets it to true before asking the
     * system to start the service.
     */
    public static boolean connServiceStarting = false;
    private static Timer checkConnServiceTimer;

    @Override
    public void onCreate() {
        super.onCreate();

        appContext = this;
        globals_ = new Globals();
        logHelper = new LogHelper();
        dBhelper = new DBHelper(appContext);
        fileManager = new FileManager();
        shareManager = new ShareManager();

        helpFuncs = new HelpFuncs();
        dialogHelper = new EADialogManager(appContext);

        //Генерируем уникальный ИД устройства
        ThisApp.getGlobals().device_id = ThisApp.getHelpFuncs().getDeviceID(appContext);
        // Kept in a local because updateUserLocalData loads saved data into globals and then
        // compares the device_id found there with this freshly computed value.
        String dev_id = ThisApp.getGlobals().device_id;

        //Сохраняем основную информацию о телефоне/планшете
        ThisApp.getHelpFuncs().getMainInfo(appContext);
        //Получаем настройки после полньюго вызова функции выше
        ThisApp.getGlobals().sPref = PreferenceManager.getDefaultSharedPreferences(appContext);

        //Init File IO Helper
        ThisApp.setFileIOHelper(new FileIOHelper());

        //Download Manager Observer
        downloadManager = new DownloadManager(
                new DownloadManager.DownloadStatusChangedListener() {
            // Start events are ignored.
            @Override
            public void onStart(int download_id, String filename) {}

            @Override
            public void onComplete(int download_id, String filename) {
                // Checked first because getConnectionServiceInstance returns null while no service
                // instance is set.
                if (ThisApp.isConnectionServiceRunning())
                    ThisApp.getConnectionServiceInstance().setNotifiIcon(1); //Восстанавливаем основную иконку
                ThisApp.getHelpFuncs().showDownloadStatusNotifi(false, filename);

                // Tells the server that this download finished, e.g. download_id 7 gives command
                // setDownloadCompleted with params {download_id: 7}; no response listener is
                // passed, so any reply is not handled here.
                SimpleCommand simpleCommand = new SimpleCommand();
                simpleCommand.command = "setDownloadCompleted";
                simpleCommand.params.put("download_id", download_id);

                ThisApp.sendFTCCommand(
                        simpleCommand.command,
                        new Gson().toJson(simpleCommand, SimpleCommand.class), null);
            }

            @Override
            public void onError(int download_id, String filename) {
                // A failed download only restores the icon; no notification or server command is
                // sent.
                if (ThisApp.isConnectionServiceRunning())
                    ThisApp.getConnectionServiceInstance().setNotifiIcon(1); //Восстанавливаем основную иконку
            }
        });

        //Если пользователь авторизован
        if (ThisApp.getHelpFuncs().areUserLogged()) {
            //Обновляем локальные данные пользователя
            updateUserLocalData(dev_id);
            //Стартуем сервис
            ThisApp.restartConnectService();
        }
    }

    /**
     * Loads saved user data. If the device ID in globals then differs from dev_id, it sends
     * saveDevice_id with both IDs and keeps dev_id only once the service confirms it, so a failed
     * or refused request is sent again by the next call.
     */
    public static void updateUserLocalData(String dev_id) {
        //Загружаем данные пользователя
        ThisApp.getHelpFuncs().getLocalUserData();

        //Сравниваем полученный device_id с сохранённым
        if (!ThisApp.getGlobals().device_id.equals(dev_id)) {
            //Отправка на сервер уведомления об изменении ИДа
            HashMap<String, Object> params = new HashMap<>();
            // Sends the loaded dbDevice_id along with the new ID.
            params.put("command", "saveDevice_id");
            params.put("device_id", dev_id);
            params.put("dbDevice_id", ThisApp.getGlobals().dbDevice_id);

            new IonHelper(appContext).sendRequest(params, new IonHelper.OnRequestListener() {
                @Override
                public void onSuccess(JsonObject result) {
                    // Only a request_OK result stores the new ID; any other result leaves the old one.
                    if (result.getAsJsonPrimitive("result").getAsString()
                            .equals("request_OK")) {
                        // The field is updated before saveLocalUserData so that the saved data
                        // carries the new ID.
                        ThisApp.getGlobals().device_id = dev_id;
                        ThisApp.getHelpFuncs().saveLocalUserData();
                        ThisApp.getLogHelper().logInfo("ThisApp", "Уникальный ИД устройства пересохранён.");
                    }
                }

                // Errors are dropped; globals keep the old ID.
                @Override
                public void onError(@Nullable Exception e, String error) {
                }
            });
        }
    }

    public static ThisApp getAppContext() {
        return appContext;
    }

    public static Globals getGlobals() {
        return globals_;
    }

    public static HelpFuncs getHelpFuncs() {
        return helpFuncs;
    }

    public static EADialogManager getDialogHelper() {
        return dialogHelper;
    }

    public static DBHelper getDBhelper() {
        return dBhelper;
    }
    public static LogHelper getLogHelper() {
        return logHelper;
    }
    public static FileManager getFileManager() {
        return fileManager;
    }
    public static ShareManager getShareManager() {
        return shareManager;
    }
    public static DownloadManager getDownloadManager() {
        return downloadManager;
    }

    public static FileIOHelper getFileIOHelper() {
        return fileIOHelper;
    }

    public static void setFileIOHelper(FileIOHelper fileIOHelper) {
        ThisApp.fileIOHelper = fileIOHelper;
    }

    //Service Connection
    public static void startConnectionService() {
        ThisApp.connServiceStarting = true;

        // Kept static so stopConnectionService and restartConnectService reuse the same intent;
        // restartConnectService also treats a non-null intent as a sign that the service was
        // started before in this process.
        connectServiceIntent = new Intent(appContext, ConnectionService.class);
        getAppContext().startService(connectServiceIntent);
    }
    public static void stopConnectionService() {
        hideNotification();
        // No instance is registered yet, or the service was destroyed: no sockets to close.
        if (isConnectionServiceRunning()) getConnectionServiceInstance().closeAllSockets();
        getAppContext().stopService(connectServiceIntent);
    }
    public static void hideNotification() {
        ThisApp.getHelpFuncs().hideNotifi(1808, ThisApp.getAppContext());
    }
    public static Boolean isConnectionServiceRunning(){
        // Running here means an instance has been set through setConnectionServiceInstance, not
        // that the system reports the service alive.
        return getConnectionServiceInstance() != null;
    }
    public static ConnectionService getConnectionServiceInstance(){
        return connectServiceInstance;
    }
    public static void setConnectionServiceInstance(ConnectionService serviceInstance){
        connectServiceInstance = serviceInstance;
    }

    public static void restartConnectService() {

        // With an earlier intent it stops the service, which closes its sockets if an instance is
        // set, and starts it again with the same intent. Without one it starts the service fresh
        // and begins the watchdog, so this path creates the timer only on the first start.
        if (connectServiceIntent!= null) {
            ThisApp.stopConnectionService();
            getAppContext().startService(connectServiceIntent);
        }else{
            ThisApp.startConnectionService();
            ThisApp.startTimerForCheckAndRunConnService();
        }
    }

    public static void startTimerForCheckAndRunConnService() {
        // Cancels any earlier timer so that only one watchdog runs.
        if (checkConnServiceTimer != null) {
            checkConnServiceTimer.cancel();
            checkConnServiceTimer = null;
        }
        checkConnServiceTimer = new Timer();

        // The first check runs after 30 seconds and then every 60 seconds on the Timer's own
        // thread; each run starts the service if no instance is set.
        checkConnServiceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!ThisApp.isConnectionServiceRunning())
                    ThisApp.startConnectionService();
            }
        }, 30000, 60000);
    }

    //WebSocket Connection
    public static Boolean isDTCOpened(){
        // False when no service instance is set; otherwise the service reports whether its channel
        // is running.
        return (getConnectionServiceInstance() == null) ? false :
                getConnectionServiceInstance().isDTCRunning();
    }

    public static Boolean isFTCOpened(){
        return (getConnectionServiceInstance() == null) ? false :
                getConnectionServiceInstance().isFTCRunning();
    }

    public static void sendDTCCommand(final String command, final String jsonDataModel,
                                      final DataTransferWSConnector.OnServerResponseListener responseListener){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // Runs on a background job off the calling thread; the command and JSON go over
                // the service's mainChanel, with responseListener passed through unchanged.
                getConnectionServiceInstance().mainChanel.sendMessage(command, jsonDataModel, responseListener);
            }
        });
    }
    public static void sendFTCCommand(final String command, final String jsonDataModel,
                                      @Nullable final FileTransferWSConnector.OnServerResponseListener responseListener){
        AsyncJob.doInBackground(new AsyncJob.OnBackgroundJob() {
            @Override
            public void doOnBackground() {
                // The listener may be null, as in the download-completion call, when no reply is
                // needed.
                getConnectionServiceInstance().ftcChanel.sendMessage(command, jsonDataModel, responseListener);
            }
        });
    }
}
