/*
 * Outgoing command body: each new instance takes the user and device IDs from the app globals, and
 * params carries named extras.
 */
package ru.zenvaro.megashare.models.output;

import java.util.HashMap;

import ru.zenvaro.megashare.ThisApp;

public class SimpleCommand {
    public String command;
    public String user_id = ThisApp.getGlobals().user_id;
    public String dbDevice_id = ThisApp.getGlobals().dbDevice_id;
    public HashMap<String, Object> params = new HashMap<>();
}
