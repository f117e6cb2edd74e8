/*
 * Writes app log lines under one shared tag, formatted as "<where>:: message".
 */
package ru.zenvaro.megashare.managers;

import android.util.Log;

public class LogHelper {

    String TAG = "MegaShare";

    // Системные ошибки приложения надо класть в эту функцию и вызывать из любого места
    public void logError(String whereIsIt, String msgText){ //SHOW ERROR
        Log.e(TAG,"<" + whereIsIt + ">:: " + msgText);
    }

    public void logInfo(String whereIsIt, String msgText){  //TO LOG (DEBUG)
        Log.i(TAG, "<" + whereIsIt + ">:: " + msgText);
    }
}
