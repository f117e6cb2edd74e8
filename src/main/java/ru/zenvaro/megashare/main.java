/*
 * Hosts the app's main screen: a six-tab pager whose pages switch between real content fragments
 * and an authorisation placeholder, depending on the global logged-in flag. It also provides a
 * toolbar menu for online status, login or registration, logout and sharing. The page list and its
 * adapter live in ThisApp's globals: onCreate builds both, and updatePages, the tab listener and
 * onResume replace entries in that list and then call notifyDataSetChanged to rebuild the pages. A
 * broadcast receiver, registered in onCreate and removed in onDestroy, either finishes the
 * activity or shows an update prompt that finishes it unless the user accepts. At startup the
 * activity also asks for a fixed set of permissions and records in the globals whether downloading
 * and sharing is allowed.
 */
package ru.zenvaro.megashare;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;
import android.widget.Toast;

import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.Bundler;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItem;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentStatePagerItemAdapter;

import java.lang.reflect.Field;

import ru.zenvaro.megashare.controllers.activities.Login;
import ru.zenvaro.megashare.controllers.activities.Registration;
import ru.zenvaro.megashare.controllers.fragments.ComingSoonFragment;
import ru.zenvaro.megashare.controllers.fragments.DevicesFragment;
import ru.zenvaro.megashare.controllers.fragments.DownloadsFragment;
import ru.zenvaro.megashare.controllers.fragments.HomeFragment;
import ru.zenvaro.megashare.controllers.fragments.MainFragment;
import ru.zenvaro.megashare.controllers.fragments.NeedAuthFragment;
import ru.zenvaro.megashare.controllers.fragments.ProfileFragment;
import ru.zenvaro.megashare.controllers.fragments.SharedDataFragment;
import ru.zenvaro.megashare.controllers.fragments.UploadsFragment;

public class main extends AppCompatActivity {

    /**
     * Set in onCreate to the most recently created instance; the permission dialog's callback
     * passes it to requestPermissions as the Activity.
     */
    public static main thisActivityInstance;
    /**
     * The same receiver object must be registered in onCreate and unregistered in onDestroy, since
     * unregistering a receiver that was never registered throws.
     */
    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();

    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "ru.zenvaro.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";  //Чтобы закрыть все активити
    public static final String SHOW_UPDATE_DIALOG = "ru.zenvaro.SHOW_UPDATE_DIALOG";  //Чтобы обновлять

    /**
     * Built once by createIntentFilter and accepting only the two actions above, so
     * BaseActivityReceiver sees no other broadcasts.
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter();

    /**
     * Same object as this, kept for the anonymous listeners that need a Context.
     */
    Context thisActivityContext;
    ActionBar mainActionBar;
    /**
     * Last menu handed to onCreateOptionsMenu.
     */
    Menu mainActionBarMenu;

    /**
     * Request codes passed with startActivityForResult when opening the Login and Registration
     * screens.
     */
    private final int REQUEST_CODE_LOGIN = 1;
    private final int REQUEST_CODE_REGISTRATION = 2;

    //При создании активити
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both fields must be set before checkPermissions runs at the end of onCreate, which uses
        // the context for its check and dialog and the instance for requestPermissions.
        thisActivityContext = this;
        thisActivityInstance = this;
        registerBaseActivityReceiver();  //Отслеживаем закрытие всех окон

        // Sets title and subtitle before the menu exists; onPrepareOptionsMenu calls it again so
        // the subtitle follows login changes.
        actionBarSetup();

        //Принудительно показываем кнопку переполнения меню, даже если есть аппаратная кнопка меню
        if (savedInstanceState == null) {
            // If the private field is absent or not writable, the exception is swallowed and the
            // device default stays. This runs only on a fresh start, not when the activity is
            // recreated from saved state.
            try {
                ViewConfiguration config = ViewConfiguration.get(this);
                Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
                if (menuKeyField != null) {
                    menuKeyField.setAccessible(true);
                    menuKeyField.setBoolean(config, false);
                }
            } catch (Exception ex) {
            }
        }

        //Создаем массив фрагментов. Каждый фрагмент - соответствющая вкладка
        ThisApp.getGlobals().pages = FragmentPagerItems.with(this)
                .add(R.string.tabTitle1, HomeFragment.class, new Bundler().putString("myTag", "Home").get())
                .add(R.string.tabTitle2,  DownloadsFragment.class, new Bundler().putString("myTag", "Downloads").get())
                .add(R.string.tabTitle3,  UploadsFragment.class, new Bundler().putString("myTag", "Uploads").get())
                .add(R.string.tabTitle4,  SharedDataFragment.class, new Bundler().putString("myTag", "Shared data").get())
                .add(R.string.tabTitle5,  DevicesFragment.class, new Bundler().putString("myTag", "Devices").get())
                .add(R.string.tabTitle6,  ProfileFragment.class, new Bundler().putString("myTag", "Profile").get())

                .create();


        // The adapter reads ThisApp's shared pages list, so the six items built above must exist
        // first; later code only replaces items at indexes 0 to 5 in that list and never adds or
        // removes any.
        ThisApp.getGlobals().fragmentPagerAdapter = new FragmentStatePagerItemAdapter(
                getSupportFragmentManager(), ThisApp.getGlobals().pages) {
            // Returning POSITION_NONE for every page makes notifyDataSetChanged discard and
            // recreate all fragments, so an item replaced in the pages list actually appears; with
            // the default answer the pager would keep showing the old fragments.
            @Override
            public int getItemPosition(Object object) {
                return POSITION_NONE;
            }
        };
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        viewPager.setAdapter(ThisApp.getGlobals().fragmentPagerAdapter);

        final SmartTabLayout viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);
        // The listener is given to the tab layout rather than to the pager. On each tab selection
        // it swaps the page at that position according to the login flag and the myTag argument of
        // the fragment currently shown there.
        viewPagerTab.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Fragment the adapter holds for the selected position; its myTag argument tells
                // which kind of page is showing.
                Fragment fragment = ThisApp.getGlobals().fragmentPagerAdapter.getPage(position);

                switch (position)
                {
                    // The home tab is always replaced with MainFragment, so selecting it rebuilds
                    // the pages every time.
                    case 0: {
                        ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle1), MainFragment.class, new Bundler().putString("myTag", "Main").get()));
                        ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                        break;
                    }
                    case 1: {
                        // Only the tag decides here. If logged out with Downloads showing, the
                        // page becomes NeedAuthFragment; if logged in with NeedAuth showing, it
                        // goes back to DownloadsFragment. In the other two combinations nothing
                        // changes and no rebuild happens.
                        if (!ThisApp.getGlobals().userIsLogged) {
                            if (fragment.getArguments().getString("myTag").equals("Downloads")) {
                                ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle2), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
                                ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            if (fragment.getArguments().getString("myTag").equals("NeedAuth")) {
                                ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle2), DownloadsFragment.class, new Bundler().putString("myTag", "Downloads").get()));
                                ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                            }
                        }
                        break;
                    }
                    case 2: {
                        // Logged out, the page becomes NeedAuthFragment only while its tag is
                        // Uploads. Logged in, it is replaced on every selection with
                        // ComingSoonFragment, still tagged Uploads, so after a logout the check
                        // above still matches it.
                        if (!ThisApp.getGlobals().userIsLogged) {
                            if (fragment.getArguments().getString("myTag").equals("Uploads")) {
                                ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle3), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
                                ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle3), ComingSoonFragment.class, new Bundler().putString("myTag", "Uploads").get()));
                            ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 3: {
                        // Same pattern as tab 1 for the shared data page, except that when logged
                        // in the page is replaced with SharedDataFragment on every selection,
                        // whatever it showed before.
                        if (!ThisApp.getGlobals().userIsLogged) {
                            if (fragment.getArguments().getString("myTag").equals("Shared data")) {
                                ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle4), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
                                ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle4), SharedDataFragment.class, new Bundler().putString("myTag", "Shared data").get()));
                            ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 4: {
                        // Logged in, the devices tab shows ComingSoonFragment tagged Devices and
                        // is rebuilt on each selection; logged out, a page tagged Devices turns
                        // into NeedAuthFragment.
                        if (!ThisApp.getGlobals().userIsLogged) {
                            if (fragment.getArguments().getString("myTag").equals("Devices")) {
                                ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle5), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
                                ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle5), ComingSoonFragment.class, new Bundler().putString("myTag", "Devices").get()));
                            ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 5: {
                        // Profile follows tab 3: NeedAuthFragment when logged out and a Profile
                        // page is showing, and ProfileFragment rebuilt on every selection when
                        // logged in.
                        if (!ThisApp.getGlobals().userIsLogged) {
                            if (fragment.getArguments().getString("myTag").equals("Profile")) {
                                ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle6), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
                                ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            ThisApp.getGlobals().pages.set(position, FragmentPagerItem.of(getResources().getString(R.string.tabTitle6), ProfileFragment.class, new Bundler().putString("myTag", "Profile").get()));
                            ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        viewPagerTab.setViewPager(viewPager);

        // Brings the initial pages in line with the current login state, replacing the list built
        // above; it needs the adapter stored in the globals, because it calls notifyDataSetChanged
        // on it.
        updatePages();

        // Runs once the pager is ready; it may open a dialog and sets canDownloadAndShare.
        checkPermissions();

        // Refreshes the stored user data, keyed by this device's ID from the helper functions.
        ThisApp.updateUserLocalData(ThisApp.getHelpFuncs().getDeviceID(thisActivityContext));
    }

    //При закрытии активити
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with registerBaseActivityReceiver in onCreate.
        unRegisterBaseActivityReceiver();
    }

    //При возврате к активити
    @Override
    protected void onResume()
    {
        super.onResume();

        // The connection service is restarted only for a logged-in user, and the
        // connServiceStarting flag stops a second start while one is still in progress.
        if(!ThisApp.isConnectionServiceRunning() && !ThisApp.connServiceStarting && ThisApp.getGlobals().userIsLogged) {
            ThisApp.restartConnectService();
        }

        // Main info is requested with the application context only when the helper exists.
        if(ThisApp.getHelpFuncs() != null)
            ThisApp.getHelpFuncs().getMainInfo(ThisApp.getAppContext());

        // Makes onPrepareOptionsMenu rebuild the menu, so returning from Login or Registration
        // shows the menu for the new login state; updatePages then does the same for the tabs.
        invalidateOptionsMenu();

        updatePages();
    }

    //Выбор одной из многочисленных функций из Меню тулбара
    @Override
    public boolean onOptionsItemSelected(final MenuItem mainMenuItem) {
        switch (mainMenuItem.getItemId()) {

            case R.id.setStatus_mItem : {
                // The online flag is flipped first, and the branches below act on its new value.
                ThisApp.getGlobals().setBeOnline(!ThisApp.getGlobals().isBeOnline());

                // Going online asks a running service to run its DTC step; with no service
                // instance, the service is restarted instead.
                if(ThisApp.getGlobals().isBeOnline()) {
                    ThisApp.getHelpFuncs().showLongToastInMainThread(getResources().getString(R.string.serviceStatus_online));

                    if(ThisApp.getConnectionServiceInstance() != null)
                        ThisApp.getConnectionServiceInstance().runDTC();
                    else
                        ThisApp.restartConnectService();
                }
                else {
                    // Going offline closes all sockets of a running service; with no instance, the
                    // service is restarted.
                    ThisApp.getHelpFuncs().showLongToastInMainThread(getResources().getString(R.string.serviceStatus_offline));

                    if(ThisApp.getConnectionServiceInstance() != null)
                        ThisApp.getConnectionServiceInstance().closeAllSockets();
                    else
                        ThisApp.restartConnectService();
                }
                break;
            }

            case R.id.auth_mItem : {
                // Three-button dialog: positive opens Login, negative opens Registration, and
                // neutral only dismisses.
                AlertDialog authAlert = ThisApp.getDialogHelper().createStandartDialog(thisActivityContext, true, getResources().getString(R.string.authTypeSelector), getResources().getString(R.string.choiceOfAction));

                authAlert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.loginBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(thisActivityContext, Login.class);
                        // Started for result with REQUEST_CODE_LOGIN; when the user comes back,
                        // onResume refreshes the menu and pages.
                        startActivityForResult(intent, REQUEST_CODE_LOGIN);
                    }
                });

                authAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.regBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent(thisActivityContext, Registration.class);
                        startActivityForResult(intent, REQUEST_CODE_REGISTRATION);
                    }
                });

                authAlert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.closeBtn), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

                authAlert.show();
                break;
            }

            case R.id.logout_mItem : {
                // The database is cleared only while the DTC connection is open; if it is closed,
                // logout leaves local data in place.
                if (ThisApp.isDTCOpened()) {   //Если сервис соединения онлайн, то очищаем базу
                    ThisApp.getDBhelper().clearDB();   //Очищаем БД
                }

                //Закрываем сокеты с задержкой
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 5000 ms, five seconds, after the click on the thread that handled
                        // it, and closes sockets only if the service is still running by then.
                        if (ThisApp.isConnectionServiceRunning())
                            ThisApp.getConnectionServiceInstance().closeAllSockets();   //Закрываем сокеты
                    }
                }, 5000L);

                // These steps run at once, before the delayed socket close: the user is logged
                // out, then the menu and tabs are rebuilt for the logged-out state.
                ThisApp.getHelpFuncs().logOutUser();
                invalidateOptionsMenu();
                updatePages();
                break;
            }

            case R.id.shareApp_mItem : {
                // Plain-text share of the invite subject and text through a system chooser, which
                // is started in a new task.
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.inviteSubject));
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, getResources().getString(R.string.inviteText));

                Intent chooserIntent = Intent.createChooser(shareIntent, getResources().getString(R.string.inviteDialogTitle));
                chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(chooserIntent);
                break;
            }
        }

        // Every branch falls through to the superclass, and its return value is passed back.
        return super.onOptionsItemSelected(mainMenuItem);
    }

    //Создание Меню тулбара
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource is chosen by the login flag at creation time; onPrepareOptionsMenu
        // redoes this choice later.
        mainActionBarMenu = menu;

        if(!ThisApp.getGlobals().userIsLogged)
            getMenuInflater().inflate(R.menu.main_if_not_logged, menu);
        else
            getMenuInflater().inflate(R.menu.main_if_logged, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Clearing first stops items from being added a second time on top of what
        // onCreateOptionsMenu inflated, so after each invalidateOptionsMenu the menu holds exactly
        // one of the two resources.
        menu.clear();

        if(!ThisApp.getGlobals().userIsLogged)
            getMenuInflater().inflate(R.menu.main_if_not_logged, menu);
        else
            getMenuInflater().inflate(R.menu.main_if_logged, menu);

        // Refreshes the subtitle together with the menu.
        actionBarSetup();

        // Both menu resources need a shareApp_mItem entry, because getTitle on a null result would
        // throw. The title is wrapped in a span that colours the whole text, from index 0 to its
        // length.
        MenuItem shareApp_mItem = menu.findItem(R.id.shareApp_mItem);
        SpannableString s = new SpannableString(shareApp_mItem.getTitle());
        s.setSpan(new ForegroundColorSpan(Color.parseColor("#93282c")), 0, s.length(), 0);
        shareApp_mItem.setTitle(s);

        return super.onPrepareOptionsMenu(menu);
    }

    //Настройка тулбара
    private void actionBarSetup()
    {
        //Show title and subtitle
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Runs only from API 11 up; getSupportActionBar is used without a null check, so the
            // activity's theme must supply an action bar.
            mainActionBar = getSupportActionBar();

            mainActionBar.setTitle(getResources().getString(R.string.app_name));

            // With an empty login the subtitle shows the not-logged text; otherwise it joins login
            // and user_id, so login user with id 7 gives user -> uID: 7.
            if(ThisApp.getGlobals().login.equals(""))
                mainActionBar.setSubtitle(getResources().getString(R.string.notLogged));
            else
                mainActionBar.setSubtitle(ThisApp.getGlobals().login + " -> uID: " + ThisApp.getGlobals().user_id);
        }
    }

    //Для закрытия всех активити в приложении
    //Создаем фильтр, чтобы принимать только FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION и SHOW_UPDATE_DIALOG
    private static IntentFilter createIntentFilter() {
        // Called once during class initialisation to fill INTENT_FILTER.
        final IntentFilter filter = new IntentFilter();
        filter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
        filter.addAction(SHOW_UPDATE_DIALOG);

        return filter;
    }

    protected void registerBaseActivityReceiver() {
        // Registered on each onCreate, listening for the two actions in INTENT_FILTER.
        registerReceiver(baseActivityReceiver, INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver() {
        unregisterReceiver(baseActivityReceiver);
    }

    protected void closeAllActivities()
    {
        // Every activity whose receiver listens for this action finishes, including this one
        // through BaseActivityReceiver.
        Intent i = new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
        sendBroadcast(i);
    }

    //Определяем, что делать с активити при получении системной команды
    public class BaseActivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A finish broadcast closes this activity; an update broadcast prompts only when the
            // current version string differs from the latest one in the globals.
            if(intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION))
                main.this.finish();
            else if (intent.getAction().equals(SHOW_UPDATE_DIALOG))
            {
                // canceled starts as true, so any dismissal other than the OK button, including
                // back or a touch outside, counts as a refusal in the dismiss listener below.
                canceled = true;

                //Обновление версии приложения
                if(!ThisApp.getGlobals().currentAppVersion.equals(ThisApp.getGlobals().latestAppVersion))   //Если версии не совпадают, то обновляемся
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(thisActivityContext);
                    // The message joins the latest version, the current version and the change
                    // notes held in the globals.
                    builder.setMessage("New UPDATE: "+ThisApp.getGlobals().latestAppVersion+". Your version: "+ThisApp.getGlobals().currentAppVersion+". Update now?"+"\nChanges:\n"+ThisApp.getGlobals().lastChanges)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cleared before the store is opened, so the dismissal that
                                    // follows this button press does not finish the activity.
                                    canceled = false;

                                    final String appPackageName = thisActivityContext.getPackageName(); // Собственно, getPackageName() из вашего context'а

                                    try {
                                        // The store app is tried first through the market scheme;
                                        // if no activity can handle it, ActivityNotFoundException
                                        // leads to the store's web page for the same package.
                                        thisActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                                    } catch (android.content.ActivityNotFoundException anfe) {
                                        thisActivityContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                    }
                                }
                            })
                            .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    canceled = true;
                                }
                            });
                    // The dismiss listener is attached after show, and it is in place by the time
                    // the user closes the dialog.
                    updateDialog = builder.create();
                    updateDialog.show();
                    updateDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            if(canceled)
                            {
                                // On refusal, a long toast is shown and this activity finishes.
                                Toast.makeText(ThisApp.getAppContext(), "Не-е-е, так не пойдёт!\nНадо обновиться!", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        }
                    });
                }
            }
        }
    }
    /**
     * Shared by the receiver and its dialog listeners; canceled decides in onDismiss whether the
     * activity closes.
     */
    AlertDialog updateDialog;
    Boolean canceled = true;

    void updatePages()
    {
        // Rewrites all six entries by index, so the pages list must already hold six items. Tab 0
        // is always MainFragment, here tagged main in lower case.
        ThisApp.getGlobals().pages.set(0, FragmentPagerItem.of(getResources().getString(R.string.tabTitle1), MainFragment.class, new Bundler().putString("myTag", "main").get()));

        // Logged out, tabs 1 to 5 all become NeedAuthFragment; logged in, each gets its real
        // fragment and tag.
        if (!ThisApp.getGlobals().userIsLogged) {
            ThisApp.getGlobals().pages.set(1, FragmentPagerItem.of(getResources().getString(R.string.tabTitle2), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
            ThisApp.getGlobals().pages.set(2, FragmentPagerItem.of(getResources().getString(R.string.tabTitle3), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
            ThisApp.getGlobals().pages.set(3, FragmentPagerItem.of(getResources().getString(R.string.tabTitle4), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
            ThisApp.getGlobals().pages.set(4, FragmentPagerItem.of(getResources().getString(R.string.tabTitle5), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));
            ThisApp.getGlobals().pages.set(5, FragmentPagerItem.of(getResources().getString(R.string.tabTitle6), NeedAuthFragment.class, new Bundler().putString("myTag", "NeedAuth").get()));

            // A single notification rebuilds every page, because getItemPosition answers
            // POSITION_NONE.
            ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
        } else {
            ThisApp.getGlobals().pages.set(1, FragmentPagerItem.of(getResources().getString(R.string.tabTitle2), DownloadsFragment.class, new Bundler().putString("myTag", "Downloads").get()));
            ThisApp.getGlobals().pages.set(2, FragmentPagerItem.of(getResources().getString(R.string.tabTitle3), UploadsFragment.class, new Bundler().putString("myTag", "Uploads").get()));
            ThisApp.getGlobals().pages.set(3, FragmentPagerItem.of(getResources().getString(R.string.tabTitle4), SharedDataFragment.class, new Bundler().putString("myTag", "Shared data").get()));
            ThisApp.getGlobals().pages.set(4, FragmentPagerItem.of(getResources().getString(R.string.tabTitle5), DevicesFragment.class, new Bundler().putString("myTag", "Devices").get()));
            ThisApp.getGlobals().pages.set(5, FragmentPagerItem.of(getResources().getString(R.string.tabTitle6), ProfileFragment.class, new Bundler().putString("myTag", "Profile").get()));

            ThisApp.getGlobals().fragmentPagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Request code linking requestPermissions in checkPermissions to onRequestPermissionsResult.
     */
    private static final int PERMISSION_ALL = 12;
    private static final int SDCARD_PERMISSION_FILE = 11;
    private static final int SDCARD_PERMISSION_FOLDER = 10;
    /**
     * The full set that hasPermissions checks and checkPermissions requests in one call.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    public void checkPermissions()
    {
        // When anything is missing, the flag is turned off and saved before the dialog appears, so
        // it stays off whatever the user chooses until every permission is granted.
        if(!hasPermissions(thisActivityContext, PERMISSIONS)){
            ThisApp.getGlobals().canDownloadAndShare = false;
            ThisApp.getHelpFuncs().saveLocalUserData();

            AlertDialog authAlert = ThisApp.getDialogHelper().createStandartDialog(thisActivityContext, true, getResources().getString(R.string.permissionsReason_msg), getResources().getString(R.string.permissionsReason_title));

            authAlert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.permissionsReason_accept), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Requested with thisActivityInstance and PERMISSION_ALL; the answer arrives
                    // in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(thisActivityInstance, PERMISSIONS, PERMISSION_ALL);
                }
            });

            authAlert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.permissionsReason_deny), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();

                    // Denying saves the false flag again and shows a long toast; no request is
                    // made.
                    ThisApp.getGlobals().canDownloadAndShare = false;
                    ThisApp.getHelpFuncs().saveLocalUserData();

                    Toast.makeText(thisActivityContext, getResources().getString(R.string.permissionsReason_denyedToast), Toast.LENGTH_LONG).show();
                }
            });

            authAlert.show();
        }
    }

    public boolean hasPermissions(Context context, String[] PERMISSIONS) {
        // Below API 23 permissions are granted at install, so the method returns true; it also
        // returns true when context or the array is null. Otherwise it stops at the first
        // permission not granted. The parameter hides the static array of the same name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && PERMISSIONS != null) {
            for (String permission : PERMISSIONS) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Other request codes are ignored, and grantResults is not read; the check is repeated
        // instead.
        switch (requestCode) {
            case PERMISSION_ALL:
                // The flag is set only when every permission of PERMISSIONS is granted now, the
                // same test that checkPermissions asks with. A partial grant leaves it false.
                if (hasPermissions(thisActivityContext, PERMISSIONS)) {
                    ThisApp.getGlobals().canDownloadAndShare = true;
                    ThisApp.getHelpFuncs().saveLocalUserData();

                    Toast.makeText(thisActivityContext, "Good!", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
