/*
 * Holds shared mutable app state reached through ThisApp.getGlobals(): server addresses, update
 * and service-status strings, the logged-in user's identifiers, tab pager objects and feature
 * flags. Callers read and write the public fields directly. Only the online flag goes through a
 * setter, which also persists user data.
 */
package ru.zenvaro.megashare.managers;

import android.content.SharedPreferences;
import android.os.Environment;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;

import ru.zenvaro.megashare.ThisApp;

public class Globals {
    public SharedPreferences sPref;//настройки

    public String infoDomenURL = "http://api.fileservice.example";//путь к серверу-обработчику автообновления приложения...

    public String serviceIP = "localhost"; //путь к серверу-обработчику запросов

    /**
     * These three URLs are built once from serviceIP when the object is created; changing
     * serviceIP later does not update them.
     */
    public String serviceURL = "http://" + serviceIP + "/share-service";
    public String socketServiceURL = "http://" + serviceIP + ":9001/share-service/socket";
    public String socketServiceURL_FTC = "http://" + serviceIP + ":9002/share-service/socket-ftc";

    /**
     * The external storage path is resolved once, when the object is created.
     */
    public String downloadsDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/MegaSHARE_downloads";

    public String currentAppVersion = "1.0.5"; // текущая версия приложения...
    public String latestAppVersion = ""; //последняя версия приложения (устанавливается при получении этой информации...

    public String lastChanges = ""; //последние изменения в приложении

    /**
     * These switches hold "1" or "0" as strings, so callers compare text rather than booleans.
     */
    public String megaShare_isON = "1"; //включен ли проект или выключен процессом или вообще...
    public String closeProjectReason = ""; //причина закрытия проекта

    public String megaShare_worksOnServer = "0"; //работает ли сервис на сервере (если отключен, то все действия мгновенно обламываются на клиенте вместо отправки ответных запросов на сервер)
    public String worksOnServerInfo = "";//описание отключения сервера, она-же будет информаци о реконнекте сокета, если сервер был выключен

    //служебная информация
    public Boolean userIsLogged = false;
    public String user_id = "";
    public String login = "";
    public String token = "";
    public String dbDevice_id = "";
    public String device_id = "";

    public FragmentStatePagerItemAdapter fragmentPagerAdapter;
    public FragmentPagerItems pages;

    //служебная информация
    public boolean showNotifiIcon = true;

    public Boolean canDownloadAndShare = false; //возможность загружать и раздавать файлы МегаШЭЙР
    public Boolean canTransferViaMobileInet = true;//возможность перенова данных мобильным интернетом...

    /**
     * Together with userIsLogged, this gates every reconnect attempt the file-transfer connector
     * makes.
     */
    private boolean beOnline = true;

    public boolean isBeOnline() {
        return beOnline;
    }

    /**
     * При смене текущего онлайн статуса обязательно сохраняем это локально.
     */
    public void setBeOnline(boolean beOnline) {
        // Every call saves the user data, even when the value has not changed.
        this.beOnline = beOnline;
        //сохрнаняем текущую информацию о юзере
        ThisApp.getHelpFuncs().saveLocalUserData();
    }
}
