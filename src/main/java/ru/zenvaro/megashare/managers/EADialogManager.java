/*
 * Builds AlertDialogs for the app: createStandartDialog makes a titled dialog with no buttons, and
 * showEADialogWithTwoButtons adds a positive and a negative button that report to an
 * EADialogTwoButtonsClickListener, then shows the dialog. Both methods build with the context
 * passed as an argument.
 */
package ru.zenvaro.megashare.managers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Builds the app's alert dialogs.
 */
public class EADialogManager {
    Context context;

    /**
     * Callback for the two-button dialog; each method receives the dialog after it has already
     * been dismissed.
     */
    public interface EADialogTwoButtonsClickListener {
        void onPositiveButtonClick(DialogInterface dialog);

        void onNegativeButtonClick(DialogInterface dialog);
    }

    public EADialogManager(Context context) {
        this.context = context;
    }

    /**
     * A dialog with a title and a message and no buttons yet: the caller adds them with setButton
     * and shows it.
     */
    public AlertDialog createStandartDialog(Context context, boolean cancelable, String message, String title) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .create();
        // Set on the built dialog; false keeps the back key from closing it.
        dialog.setCancelable(cancelable);
        return dialog;
    }

    /**
     * Shows a dialog with a positive and a negative button; each click closes it and is handed to
     * the listener.
     */
    public void showEADialogWithTwoButtons(Context context, boolean cancelable, boolean canceledOnTouchOutside,
                                           String message, String title, String positiveText, String negativeText,
                                           final EADialogTwoButtonsClickListener listener) {
        AlertDialog dialog = createStandartDialog(context, cancelable, message, title);
        // Only the two-button dialog sets this; a dialog from createStandartDialog keeps the
        // default.
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Dismissed before the listener runs, so the listener gets a closed dialog and may
                // show another one.
                dialogInterface.dismiss();
                listener.onPositiveButtonClick(dialogInterface);
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                listener.onNegativeButtonClick(dialogInterface);
            }
        });
        // The listener is not checked for null; a null listener fails only when a button is
        // pressed.
        dialog.show();
    }
}
