/*
 * Keeps the app's session and server addresses in SharedPreferences and shared globals, and holds
 * small UI, device and formatting helpers. The string constants are preference keys used by
 * getLocalUserData, saveLocalUserData and logOutUser, so all three must agree on them. getMainInfo
 * fetches the server info document, rewrites the service URLs in the globals, persists them
 * through saveLocalUserData, and broadcasts to the main screen when an update is available or the
 * app must close. The Toast helpers post to the main thread, so background code can call them.
 */
package ru.zenvaro.megashare.managers;

import android.Manifest;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.arasthel.asyncjob.AsyncJob;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.main;
import ru.zenvaro.megashare.models.output.SimpleCommand;

public class HelpFuncs {
    /**
     * Preference keys. Renaming one makes earlier saved values unreadable, and that field falls
     * back to its default on the next load.
     */
    final String ARE_LOGGED = "user_are_logged";
    final String LOGIN = "login";
    final String USER_ID = "user_id";
    final String TOKEN = "token";
    final String DB_DEVICE_ID = "db_device_id";
    final String SERVICE_IP = "service_ip";
    final String SERVICE_URL = "service_url";
    final String SOCKET_SERVICE_URL = "socket_service_url";
    final String SOCKET_SERVICE_URL_FTC = "socket_service_url_ftc";
    final String SHOW_NOTIFI_ICON = "showNotifiIcon";
    final String BE_ONLINE = "beOnline";

    /**
     * A missing key defaults to "0", so a fresh install reads as logged out. Only the exact string
     * "1" counts as logged in.
     */
    public boolean areUserLogged(){
        return (ThisApp.getGlobals().sPref.getString(ARE_LOGGED, "0").equals("1"));
    }

    /**
     * Copies every stored value into ThisApp.getGlobals(). Missing keys get defaults: empty
     * strings for identity and URLs, "localhost" for the service IP, and true for both boolean
     * flags. It must run after sPref is assigned.
     */
    public void getLocalUserData(){

        // The default here is "" rather than "0", but both defaults compare unequal to "1", so a
        // missing key still means logged out.
        if (ThisApp.getGlobals().sPref.getString(ARE_LOGGED, "").equals("1")) {
            ThisApp.getGlobals().userIsLogged = true;
        }
        else {
            ThisApp.getGlobals().userIsLogged = false;
        }
        ThisApp.getGlobals().login = ThisApp.getGlobals().sPref.getString(LOGIN, "");
        ThisApp.getGlobals().user_id = ThisApp.getGlobals().sPref.getString(USER_ID, "");
        ThisApp.getGlobals().token = ThisApp.getGlobals().sPref.getString(TOKEN, "");
        ThisApp.getGlobals().dbDevice_id = ThisApp.getGlobals().sPref.getString(DB_DEVICE_ID, "");
        ThisApp.getGlobals().serviceIP = ThisApp.getGlobals().sPref.getString(SERVICE_IP, "localhost");
        ThisApp.getGlobals().serviceURL = ThisApp.getGlobals().sPref.getString(SERVICE_URL, "");
        ThisApp.getGlobals().socketServiceURL = ThisApp.getGlobals().sPref.getString(SOCKET_SERVICE_URL, "");
        ThisApp.getGlobals().socketServiceURL_FTC = ThisApp.getGlobals().sPref.getString(SOCKET_SERVICE_URL_FTC, "");
        ThisApp.getGlobals().showNotifiIcon = ThisApp.getGlobals().sPref.getBoolean(SHOW_NOTIFI_ICON, true);
        ThisApp.getGlobals().setBeOnline(ThisApp.getGlobals().sPref.getBoolean(BE_ONLINE, true));
    }

    /**
     * Writes the current globals back under the same keys that getLocalUserData reads. commit()
     * writes synchronously on the calling thread, so the values are on disk when the method
     * returns.
     */
    public void saveLocalUserData(){
        SharedPreferences.Editor ed = ThisApp.getGlobals().sPref.edit();
        if (ThisApp.getGlobals().userIsLogged){
            ed.putString(ARE_LOGGED,"1"); //по аналогии с PHP "1" - истина
        } else {
            ed.putString(ARE_LOGGED,"0");
        }
        ed.putString(LOGIN, ThisApp.getGlobals().login);
        ed.putString(USER_ID, ThisApp.getGlobals().user_id);
        ed.putString(TOKEN, ThisApp.getGlobals().token);
        ed.putString(DB_DEVICE_ID, ThisApp.getGlobals().dbDevice_id);
        ed.putString(SERVICE_IP, ThisApp.getGlobals().serviceIP);
        ed.putString(SERVICE_URL, ThisApp.getGlobals().serviceURL);
        ed.putString(SOCKET_SERVICE_URL, ThisApp.getGlobals().socketServiceURL);
        ed.putString(SOCKET_SERVICE_URL_FTC, ThisApp.getGlobals().socketServiceURL_FTC);
        ed.putBoolean(SHOW_NOTIFI_ICON, ThisApp.getGlobals().showNotifiIcon);
        ed.putBoolean(BE_ONLINE, ThisApp.getGlobals().isBeOnline());
        ed.commit();
    }

    /**
     * Clears the identity fields (login, user id, token, device record id) in memory and in
     * preferences, and resets both boolean flags to true. The service address keys are rewritten
     * with their current values, so they survive logout and the next getLocalUserData does not
     * fall back to "localhost".
     */
    public void logOutUser(){
        SharedPreferences.Editor ed = ThisApp.getGlobals().sPref.edit();

        ThisApp.getGlobals().userIsLogged = false;
        ed.putString(ARE_LOGGED,"0");

        ThisApp.getGlobals().login = "";
        ed.putString(LOGIN, "");

        ThisApp.getGlobals().user_id = "";
        ed.putString(USER_ID, "");

        ThisApp.getGlobals().token = "";
        ed.putString(TOKEN, "");

        ThisApp.getGlobals().dbDevice_id = "";
        ed.putString(DB_DEVICE_ID, "");

        ThisApp.getGlobals().showNotifiIcon = true;
        ed.putBoolean(SHOW_NOTIFI_ICON, true);

        ThisApp.getGlobals().setBeOnline(true);
        ed.putBoolean(BE_ONLINE, true);

        ed.putString(SERVICE_IP, ThisApp.getGlobals().serviceIP);
        ed.putString(SERVICE_URL, ThisApp.getGlobals().serviceURL);
        ed.putString(SOCKET_SERVICE_URL, ThisApp.getGlobals().socketServiceURL);
        ed.putString(SOCKET_SERVICE_URL_FTC, ThisApp.getGlobals().socketServiceURL_FTC);

        ed.commit();
        Toast.makeText(ThisApp.getAppContext(), "Good bye! ;-(", Toast.LENGTH_LONG).show();
    }

    /**
     * Returns "androidId,imei". The IMEI part is empty when READ_PHONE_STATE is not granted or the
     * telephony call throws, so the result then ends with a comma, e.g. "abc123,". The full value
     * is logged at info level.
     */
    public  String getDeviceID(Context c) {
        TelephonyManager tManager = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceIMEI = "";
        try {
            if (ActivityCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                deviceIMEI = "";
            } else {
                deviceIMEI = tManager.getDeviceId();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        String deviceId = Settings.Secure.getString(c.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String uid = deviceId + "," + deviceIMEI;
        ThisApp.getLogHelper().logInfo("HelpFuncs", "DeviceID = " + uid);
        return uid;
    }

    /**
     * XORs each byte of the text with the key byte at i mod key length, cycling the key, then
     * Base64-encodes the result without line breaks. With a 3-byte key, text byte 4 uses key byte
     * 1.
     */
    public String encodeString(String pText) {
        String pKey = "XOR_KEY_PLACEHOLDER"; //ключ
        byte[] txt = pText.getBytes();
        byte[] key = pKey.getBytes();
        int i = 0;
        byte[] res = new byte[txt.length];
        for (i = 0; i < txt.length; i++){
            res[i] = (byte) (txt[i] ^ key[i%key.length]);
        }
        String encodedInBase64 = Base64.encodeToString(res, Base64.NO_WRAP);
        return encodedInBase64;
    }

    /**
     * Reverses encodeString: it Base64-decodes, then XORs again with the same cycling key.
     * Applying XOR twice with the same byte restores the original, so
     * decodeString(encodeString(s)) gives back s when both sides use the same default charset.
     */
    public String decodeString(String inputBase64EncodedString) {
        String pKey = "XOR_KEY_PLACEHOLDER"; //ключ
        byte[] pText = Base64.decode(inputBase64EncodedString, Base64.NO_WRAP);
        byte[] res = new byte[pText.length];
        byte[] key = pKey.getBytes();
        int i = 0;
        for (i = 0; i < pText.length; i++) {
            res[i] = (byte) (pText[i] ^ key[i%key.length]);
        }
        return new String(res);
    }

    /**
     * Shows a modal dialog with a fixed title and one button. The click handler is empty because
     * the button only needs to dismiss the dialog.
     */
    public void showInfoDialog(String message_, Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String title = "Информация";
        builder.setTitle(title);
        builder.setMessage(message_)
                .setPositiveButton("Хорошо", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Takes element 1 of every inner list, in order. An empty outer list gives an empty result. An
     * inner list with fewer than two items throws IndexOutOfBoundsException.
     */
    public ArrayList<String> makeClearArray(ArrayList<ArrayList<String>> mainArray) {
        ArrayList<String> resultArray = new ArrayList<String>();
        for (ArrayList<String> entry : mainArray) {
            //Перекидываем значение лейбла в массив
            resultArray.add(entry.get(1));
        }
        return resultArray;
    }

    /**
     * Divides by the display density and rounds. For example, 75 px at density 2.0 gives 37.5,
     * which rounds to 38 dp.
     */
    public int pxToDp(int px, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int dp = Math.round(px / metrics.density);
        return dp;
    }

    /**
     * Multiplies by the display density and rounds. For example, 16 dp at density 1.5 gives 24 px.
     */
    public int dpToPx(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        int px = Math.round(dp * metrics.density);
        return px;
    }

    /**
     * Returns the local wall-clock time as "dd.MM.yyyy HH:mm:ss". It adds the default zone's
     * offset to the epoch millis and then formats in UTC, so 12:00 UTC with a +3h zone prints
     * 15:00. If anything throws, the method returns "getTimeError".
     */
    public String getCurrentNormalTimeAsString() {
        String s = "getTimeError";
        try {
            Calendar calendar = Calendar.getInstance();
            TimeZone tz = TimeZone.getDefault();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.add(Calendar.MILLISECOND, tz.getOffset(calendar.getTimeInMillis()));
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("UTC")); //смещение пояса уже добавлено выше
            Date currentTime = calendar.getTime();
            s = sdf.format(currentTime);
        } catch (Exception e) {
        }
        return s;
    }

    /**
     * Loads the JSON info document from infoDomenURL. On success it takes "API-server" as the new
     * service IP and derives the HTTP URL and the two socket URLs on ports 9001 and 9002 from it.
     * It then copies the status and version fields, saves everything through saveLocalUserData,
     * and reacts to the flags. On a network or parse failure it shows a toast and broadcasts
     * FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION.
     */
    public void getMainInfo(final Context context){

        Ion.getDefault(context);
        Ion.with(context)
                .load(ThisApp.getGlobals().infoDomenURL)
                .progress(new ProgressCallback() {
                    @Override
                    public void onProgress(long downloaded, long total) {

                    }
                })
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        if (e == null) {
                            try {

                                // The old IP is captured before the overwrite. Comparing it
                                // afterwards is what decides whether the connection service needs
                                // restarting.
                                String oldServiceIP;

                                oldServiceIP = ThisApp.getGlobals().serviceIP;

                                // If a key is missing, getAsJsonPrimitive returns null and the
                                // next call throws. The catch below swallows it, but fields
                                // assigned before that point keep their new values and nothing
                                // gets saved.
                                ThisApp.getGlobals().serviceIP =
                                        result.getAsJsonPrimitive("API-server").getAsString();

                                ThisApp.getGlobals().serviceURL =
                                        "http://" + ThisApp.getGlobals().serviceIP + "/share-service";

                                ThisApp.getGlobals().socketServiceURL =
                                        "http://" + ThisApp.getGlobals().serviceIP + ":9001/share-service/socket";

                                ThisApp.getGlobals().socketServiceURL_FTC =
                                        "http://" + ThisApp.getGlobals().serviceIP + ":9002/share-service/socket-ftc";

                                ThisApp.getGlobals().megaShare_isON =
                                        result.getAsJsonPrimitive("megaShare_isON").getAsString();
                                ThisApp.getGlobals().closeProjectReason =
                                        result.getAsJsonPrimitive("closeProjectReason").getAsString();
                                ThisApp.getGlobals().megaShare_worksOnServer =
                                        result.getAsJsonPrimitive("megaShare_worksOnServer").getAsString();
                                ThisApp.getGlobals().worksOnServerInfo =
                                        result.getAsJsonPrimitive("worksOnServerInfo").getAsString();
                                ThisApp.getGlobals().latestAppVersion =
                                        result.getAsJsonPrimitive("ms_latestVersionAndroid").getAsString();

                                ThisApp.getGlobals().lastChanges =
                                        result.getAsJsonPrimitive("megaShare_changes").getAsString();

                                // Any difference between the versions, not only a newer server
                                // version, triggers the update broadcast.
                                if (!ThisApp.getGlobals().currentAppVersion
                                            .equals(ThisApp.getGlobals().latestAppVersion)) {
                                    Intent updateIntent = new Intent(main.SHOW_UPDATE_DIALOG);
                                    context.sendBroadcast(updateIntent);
                                }

                                // Saving before the close check means the new URLs are persisted
                                // even when the service is switched off.
                                HelpFuncs.this.saveLocalUserData();

                                if (ThisApp.getGlobals().megaShare_worksOnServer.equals("1")){
                                    Toast.makeText(context,
                                            ThisApp.getGlobals().worksOnServerInfo,
                                            Toast.LENGTH_LONG).show();
                                }

                                //активити НИКУДА идти не может, если работа MS отключена
                                if (ThisApp.getGlobals().megaShare_isON.equals("0")){
                                    Toast.makeText(context,
                                            ThisApp.getGlobals().closeProjectReason,
                                            Toast.LENGTH_LONG).show();
                                    Intent finishAllActivitiesActivityIntent = new Intent(main.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
                                    context.sendBroadcast(finishAllActivitiesActivityIntent);
                                }
                                // A restart happens only when the IP changed and the service is
                                // already running. An unchanged IP or a stopped service leaves it
                                // alone.
                                if (!oldServiceIP.equals(ThisApp.getGlobals().serviceIP) &&
                                        ThisApp.isConnectionServiceRunning()){
                                    ThisApp.getLogHelper().logError("HelpFuncs", "Сменился IP-адрес сервиса. Перезапускаю сетевой сервис...");
                                    ThisApp.restartConnectService();
                                }

                            } catch (Exception ex) {
                                // здесь перехватываем любые ошибки:
                                ex.printStackTrace();
                            }
                        } else {
                            // A failed info request closes every activity, so the app cannot go on
                            // without a resolved server.
                            Toast.makeText(context,
                                    "Ошибка определения сервера. Проверьте соединение с интернетом. Приложение закрыто.",
                                    Toast.LENGTH_LONG).show();
                            Intent finishAllActivitiesActivityIntent = new Intent(main.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
                            context.sendBroadcast(finishAllActivitiesActivityIntent);
                        }
                    }
                });
    }

    /**
     * Splits pairs on "%" and key from value on "#". For example, "a#1%b" gives
     * {"command":cmd,"a":"1","b":""}. Text after a second "#" is dropped. A repeated key, or a key
     * named "command", replaces the earlier value in the JsonObject.
     */
    @Deprecated
    public String generateJsonRequest(String command, String paramsString){
        // Метод генерации Json-запроса для отправки на сервер
        //
        // Формат paramsString: "key1#value1%key2#value2" ...и т.д.
        ArrayList<String> keys = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();

        String[] splitedKeyValuesPairs = paramsString.split("%");

        for(String s: splitedKeyValuesPairs){
            String[] keyValuesPairs = s.split("#");
            keys.add(keyValuesPairs[0]);
            values.add(keyValuesPairs.length > 1 ? keyValuesPairs[1] : ""); //"key#" или "key" - пустое значение
        }

        JsonObject json = new JsonObject();
        json.addProperty("command", command);

        //Задаём локальные параметры (они переданы через параметры метода)
        for(int i = 0; i < keys.size(); i++){
            json.addProperty(keys.get(i), values.get(i));
        }

        String jsonStr = json.toString();

        return jsonStr;
    }

    /**
     * Returns the MD5 of the string's default-charset bytes as hex, or an empty string if the MD5
     * algorithm is unavailable.
     */
    public String getMD5OfString(String s) {
        String result;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            result = FileManager.bytesToHexString(messageDigest); //two digits a byte
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    /**
     * Cancels a notification by id through the application context. Any exception is printed and
     * swallowed, so callers never see a failure.
     */
    public void hideNotifi(int notifi_id, Context context){
        try {
            NotificationManager notificationManager = (NotificationManager) context.
                    getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notifi_id);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Uses the application context, so the toast needs no live activity. The text is captured as a
     * final parameter for the posted job.
     */
    public void showLongToastInMainThread(final String toastText){
        // Показывает Toast из любого потока через главный поток
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(ThisApp.getAppContext(),
                        toastText,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public void showShortToastInMainThread(final String toastText){
        // Показывает Toast из любого потока через главный поток
        AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
            @Override
            public void doInUIThread() {
                Toast.makeText(ThisApp.getAppContext(),
                        toastText,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Stamps the command with the device record id and user id as they are at call time. After
     * logOutUser both are empty strings.
     */
    public SimpleCommand createSimpleCommand(String command){
        SimpleCommand simpleCommand = new SimpleCommand();

        simpleCommand.command = command;
        simpleCommand.dbDevice_id = ThisApp.getGlobals().dbDevice_id;
        simpleCommand.user_id = ThisApp.getGlobals().user_id;

        return simpleCommand;
    }
    /**
     * Formats to exactly two decimals with DecimalFormat's default half-even rounding, so 3.14159
     * gives "3.14". It replaces a locale comma separator with a dot, so a comma locale's "3,14"
     * also ends up "3.14".
     */
    public String show2zeroForFloat(Float value){
        DecimalFormat decim = new DecimalFormat("0.00");
        return decim.format(value).replace(",", ".");
    }
    /**
     * Vibrates for 50 ms. This requires the vibrator service to exist, because the result is used
     * without a null check.
     */
    public void fastVibrate(Context context){
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(50);
    }

    /**
     * The clipboard service is null-checked. Either way a long toast on the main thread reports
     * whether the copy worked.
     */
    public void copyTextToClipboard(Context context, String text){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("", text);
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
            showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.copiedToClipboard));
        } else {
            showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.notCopiedToClipboard));
        }
    }

    //"ОТПРАВИТЬ ЧЕРЕЗ..."
    public void shareText(Context context, String text){
        // The subject is the app name, and the body is a localized prefix followed by the text,
        // joined by a space.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.app_name));
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.downloadViaMegaSHARE)
                + " " + text);
        Intent updatedDialogIntent = Intent.createChooser(shareIntent, context.
                getResources().getString(R.string.shareVia));
        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-activity context requires that flag.
        updatedDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(updatedDialogIntent);
    }

    public void showDownloadStatusNotifi(boolean isError, String fileName){
        // Success and error use separate fixed ids, so a new success notification replaces the
        // previous success one, and errors replace errors, without the two clearing each other.
        final int NOTIFI_SUCCESS_ID = 1001;
        final int NOTIFI_ERROR_ID = 1002;
        Intent resultIntent = new Intent(ThisApp.getAppContext(), ThisApp.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
       NotificationCompat.Builder notificationBuilder;
       int notifiIndex = NOTIFI_SUCCESS_ID;
       if (!isError) {
           notificationBuilder = new NotificationCompat.Builder(ThisApp.
                   getAppContext())
                   .setAutoCancel(true)
                   .setSmallIcon(R.drawable.ic_launcher_blue_x96)
                   .setTicker(ThisApp.getAppContext().getResources().getString(R.string.app_name) + ": "
                           + ThisApp.getAppContext().getResources().getString(R.string.fileDownloaded))
                   .setContentTitle(ThisApp.getAppContext().getResources().getString(R.string.app_name) + ": "
                           + ThisApp.getAppContext().getResources().getString(R.string.fileDownloaded))
                   .setContentText(fileName)
                   .setLights(Color.BLUE, 500, 2000);
       } else {
            //FOR ERROR
           notifiIndex = NOTIFI_ERROR_ID;
           notificationBuilder = new NotificationCompat.Builder(ThisApp.
                   getAppContext())
                   .setAutoCancel(true)
                   .setSmallIcon(R.drawable.ic_launcher_red_x96)
                   .setTicker(ThisApp.getAppContext().getResources().getString(R.string.app_name) + ": "
                           + ThisApp.getAppContext().getResources().getString(R.string.downloadError))
                   .setContentTitle(ThisApp.getAppContext().getResources().getString(R.string.app_name) + ": "
                           + ThisApp.getAppContext().getResources().getString(R.string.downloadError))
                   .setContentText(fileName)
                   .setLights(Color.RED, 500, 2000);
       }
       NotificationManager notificationManager = (NotificationManager) ThisApp.getAppContext().
            getSystemService(Context.NOTIFICATION_SERVICE);
       // The notify call is skipped when the system returns no NotificationManager.
       if (notificationManager != null){
           notificationManager.notify(notifiIndex, notificationBuilder.build());
       }

    }
}
