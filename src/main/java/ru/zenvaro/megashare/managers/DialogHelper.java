package ru.zenvaro.megashare.managers;

/**
 * Former dialog helper. ThisApp still declares a field of it; EADialogManager builds the dialogs.
 */
public class DialogHelper {
}
