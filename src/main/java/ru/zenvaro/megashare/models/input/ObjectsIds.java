package ru.zenvaro.megashare.models.input;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds lists of string maps for new dirs and files; both start null.
 */
public class ObjectsIds {
    public ArrayList<HashMap<String, String>> newDirsIds;
    public ArrayList<HashMap<String, String>> newFilesIds;
}
