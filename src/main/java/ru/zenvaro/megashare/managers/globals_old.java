/*
 * Holds the older set of shared app fields: preferences, server addresses, version info, service
 * status flags, session identity, and pager state.
 */
package ru.zenvaro.megashare.managers;

import android.content.SharedPreferences;

import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;

import java.util.ArrayList;

@Deprecated
public class globals_old {
    public SharedPreferences sPref;
    public String infoDomenURL = "http://info.service.example";
    public String serviceIP = "localhost";
    /**
     * serviceURL and socketServiceURL are built from serviceIP only when the object is created, so
     * changing serviceIP later does not update them.
     */
    public String serviceURL = "http://" + serviceIP + "/share-service";
    public String socketServiceURL = "http://" + serviceIP + ":9001/share-service/socket";
    public String currentAppVersion = "1.0.1";
    public String latestAppVersion = "";
    public String lastChanges = "";

    public String megaShare_isON = "1"; //0 - при закрытом проекте, серверная работа MS отключена

    //ИНФОРМАЦИЯ О ПРИЧИНЕ ЗАКРЫТИЯ РАБОТЫ СЕРВИСА
    public String closeProjectReason = "";

    public String megaShare_worksOnServer = "0"; //0 - при нормальной работе MS
    public String worksOnServerInfo = "";

    //Массив названий и кодов элементов
    public ArrayList<String> keys = new ArrayList<>();
    public ArrayList<String> values = new ArrayList<>();
    public Boolean userIsLogged = false;
    public String user_id = "", login = "", token = "", dbDevice_id = "";

    public FragmentStatePagerItemAdapter fragmentPagerAdapter;
    public FragmentPagerItems pages;

    public Boolean canDownloadAndShare = false;
    public Boolean canTransferViaMobileInet = true;

    public String device_id = "";
}
