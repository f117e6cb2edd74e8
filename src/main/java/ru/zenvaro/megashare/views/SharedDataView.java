/*
 * Shows a screen section with how much the user has shared (folder count, file count, total size)
 * and wires its buttons to sharing actions. The constructor binds the views from the given root
 * view, attaches click and pull-to-refresh listeners, and fills the counters once. Sharing and
 * clearing go ahead only while the connection service's isDTCRunning() is true. Otherwise a
 * two-button dialog offers to start the connection with runDTC(), after which the user must tap
 * the button again. Picked files and folders go to the app's share manager, and the counters come
 * from the database helper's getLocalSharedInfo map.
 */
package ru.zenvaro.megashare.views;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.arasthel.asyncjob.AsyncJob;

import belrivik.kingfisher.com.library.model.DialogConfig;
import belrivik.kingfisher.com.library.view.FilePickerDialogFragment;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;
import ru.zenvaro.megashare.controllers.fragments.CustomFilePickerDialogFragment;
import ru.zenvaro.megashare.main;
import ru.zenvaro.megashare.managers.EADialogManager;

/**
 * Holds the views it finds inside rootView, so rootView must already contain every id looked up
 * here or the later calls on these fields throw NullPointerException.
 */
public class SharedDataView {

    Context context;
    View rootView;
    TextView sharedDirsCount_txt;
    TextView sharedFilesCount_txt;
    TextView totalSize_txt;
    LinearLayout share_btn;
    LinearLayout clearShare_btn;
    LinearLayout setAllPublic_btn;
    LinearLayout setAllPrivate_btn;
    LinearLayout showInBrowser_btn;
    SwipeRefreshLayout swipeLayout;

    /**
     * Binds views, installs listeners, and only then calls updateSharedInfo, since that method
     * uses both the text views and swipeLayout.
     */
    public SharedDataView(Context context, View rootView) {
        this.context = context;
        this.rootView = rootView;

        sharedDirsCount_txt = (TextView) this.rootView.findViewById(R.id.sharedDirsCount_txt);
        sharedFilesCount_txt = (TextView) this.rootView.findViewById(R.id.sharedFilesCount_txt);
        totalSize_txt = (TextView) this.rootView.findViewById(R.id.totalSize_txt);
        share_btn = (LinearLayout) this.rootView.findViewById(R.id.share_btn );
        clearShare_btn = (LinearLayout) this.rootView.findViewById(R.id.clearShare_btn);
        setAllPublic_btn = (LinearLayout) this.rootView.findViewById(R.id.setAllPublic_btn);
        setAllPrivate_btn = (LinearLayout) this.rootView.findViewById(R.id.setAllPrivate_btn);
        showInBrowser_btn = (LinearLayout) this.rootView.findViewById(R.id.showInBrowser_btn);

        share_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the picker only while connected; the shared files are handed to the share
                // manager, which this gate protects from running offline.
                if (ThisApp.getConnectionServiceInstance().isDTCRunning()){
                    showFilesPickerDialog();
                }
                else {
                    // Both buttons are dismissal paths: OK starts the connection but does not
                    // resume the share, so the user is told to repeat the action.
                    ThisApp.getDialogHelper().showEADialogWithTwoButtons(
                            context
                            , true
                            , true
                            , ThisApp.getAppContext().getResources().getString(R.string.needConnectToServer)
                            , ThisApp.getAppContext().getResources().getString(R.string.warningTitle)
                            , ThisApp.getAppContext().getResources().getString(R.string.okBtn)
                            , ThisApp.getAppContext().getResources().getString(R.string.cancelBtn)
                            , new EADialogManager.EADialogTwoButtonsClickListener() {
                                @Override
                                public void onPositiveButtonClick(DialogInterface dialog) {
                                    ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.repeatActionAfterConnecting));
                                    // Checks again before runDTC because the connection may have
                                    // started while the dialog was open, which avoids starting it
                                    // a second time.
                                    if (!ThisApp.getConnectionServiceInstance().isDTCRunning())
                                        ThisApp.getConnectionServiceInstance().runDTC();
                                }

                                @Override
                                public void onNegativeButtonClick(DialogInterface dialog) {
                                    // Posts the "canceled" toast through AsyncJob so it runs on
                                    // the main thread, whichever thread invokes this callback.
                                    AsyncJob.doOnMainThread(new AsyncJob.OnMainThreadJob() {
                                        @Override
                                        public void doInUIThread() {
                                            ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.canceled));
                                        }
                                    });
                                }
                            });
                }
            }
        });

        clearShare_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThisApp.getConnectionServiceInstance().isDTCRunning()){
                    // Clears the shared-items database only while connected; the counters on
                    // screen are not refreshed here and keep their old values until the next
                    // pull-to-refresh.
                    ThisApp.getDBhelper().clearDB();
                }
                else {
                    // Same offer-to-connect dialog as the share button; here the cancel toast is
                    // shown directly rather than posted through AsyncJob.
                    ThisApp.getDialogHelper().showEADialogWithTwoButtons(
                            context
                            , true
                            , true
                            , ThisApp.getAppContext().getResources().getString(R.string.needConnectToServer)
                            , ThisApp.getAppContext().getResources().getString(R.string.warningTitle)
                            , ThisApp.getAppContext().getResources().getString(R.string.okBtn)
                            , ThisApp.getAppContext().getResources().getString(R.string.cancelBtn)
                            , new EADialogManager.EADialogTwoButtonsClickListener() {
                                @Override
                                public void onPositiveButtonClick(DialogInterface dialog) {
                                    ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.repeatActionAfterConnecting));
                                    if (!ThisApp.getConnectionServiceInstance().isDTCRunning())
                                        ThisApp.getConnectionServiceInstance().runDTC();
                                }

                                @Override
                                public void onNegativeButtonClick(DialogInterface dialog) {
                                    ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.canceled));
                                }
                            });
                }
            }
        });

        showInBrowser_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.comingSoon));
            }
        });
        setAllPrivate_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.comingSoon));
            }
        });
        setAllPublic_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThisApp.getHelpFuncs().showLongToastInMainThread(ThisApp.getAppContext().getResources().getString(R.string.comingSoon));
            }
        });

        // Pull-to-refresh reloads the counters from the database; the spinner is tinted with the
        // accent color.
        swipeLayout = (SwipeRefreshLayout) this.rootView.findViewById(R.id.swipe_container);
        swipeLayout.setEnabled(true);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Shows the spinner explicitly, and updateSharedInfo hides it again when it
                // finishes.
                swipeLayout.setRefreshing(true);
                updateSharedInfo();
            }
        });
        swipeLayout.setColorSchemeResources(R.color.colorAccent);

        // Fills the counters once at creation; this must come after swipeLayout is assigned
        // because updateSharedInfo calls setRefreshing on it.
        updateSharedInfo();
    }

    /**
     * Copies the four values from getLocalSharedInfo into the text views. The counts are shown as
     * stored strings, so "dirsTotalCount" = "3" shows "3". The size line is built as "<Mb> Mb
     * (<Gb> Gb)" from the two size keys after Float.parseFloat and show2zeroForFloat.
     */
    private void updateSharedInfo() {
        HashMap<String, String> sharedInfo = ThisApp.getDBhelper().getLocalSharedInfo();
        sharedDirsCount_txt.setText(sharedInfo.get("dirsTotalCount"));
        sharedFilesCount_txt.setText(sharedInfo.get("filesTotalCount"));
        // Both size keys must be present and numeric: Float.parseFloat throws NullPointerException
        // for a missing key and NumberFormatException for non-numeric text, and then the spinner
        // is left running.
        totalSize_txt.setText(ThisApp.getHelpFuncs().show2zeroForFloat(Float.parseFloat(sharedInfo.get("totalSize_Mb"))) + " Mb (" + ThisApp.getHelpFuncs().show2zeroForFloat(Float.parseFloat(sharedInfo.get("totalSize_Gb"))) + " Gb)");
        // Hides the spinner after every update, both after a pull and after the first fill in the
        // constructor, where the call has no visible effect.
        swipeLayout.setRefreshing(false);
    }

    /**
     * Does nothing, with no message, when external storage is not mounted, because the picker
     * starts at the external storage root.
     */
    void showFilesPickerDialog(){
        // Проверить, подключена ли sdcard или нет
        final String sdState = android.os.Environment.getExternalStorageState();
        if (android.os.Environment.MEDIA_MOUNTED.equals(sdState)) {
            // Allows several items and whole folders in one pick, so the listener can receive a
            // mix of files and directories.
            DialogConfig dialogConfig = new DialogConfig.Builder()
                    .enableMultipleSelect(true)
                    .enableFolderSelect(true)
                    .initialDirectory(Environment.getExternalStorageDirectory().getAbsolutePath())
                    .build();

            CustomFilePickerDialogFragment customFilePickerDialog = CustomFilePickerDialogFragment.newInstance(
                    new FilePickerDialogFragment.OnFilesSelectedListener() {
                @Override
                public void onFileSelected(List<File> files) {
                    // The log text reports how many objects were chosen; the same list is then
                    // handed unchanged to shareFilesByUser.
                    ThisApp.getLogHelper().logInfo("SharedDataFragment", "Выбрано объектов: " + files.size());
                    ThisApp.getShareManager().shareFilesByUser(files);
                }
            }, dialogConfig);
            // Needs both a live main activity instance and a context that is that activity,
            // because the fragment manager comes from casting context to main.
            if (main.thisActivityInstance!=null) {
                try {
                    main mainactivity = (main) context;
                    customFilePickerDialog.show(mainactivity.getSupportFragmentManager(), null);
                }
                catch (ClassCastException ex){
                    ThisApp.getLogHelper().logInfo("SharedDataFragment", "Не удалось получить менеджер фрагментов для вызова выбора файлов и папок... (1)");
                }
            }
            else {
                ThisApp.getLogHelper().logInfo("SharedDataFragment", "Не удалось получить менеджер фрагментов для вызова выбора файлов и папок... (2)");
            }
        }
    }
}
