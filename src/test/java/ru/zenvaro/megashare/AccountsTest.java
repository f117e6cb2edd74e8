/*
 * Robolectric tests that drive the account screens the way a user does. openForm reaches the login
 * or registration form through main's auth menu and the choice dialog, type fills its fields, and
 * register and logIn submit the form and hand control back to main. Because openForm pauses main
 * while a form is open, every flow resumes mainController before main's menu, title or tabs are
 * checked. registerAndConnect is shared with ConnectionTest and DownloadsTest as the common
 * logged-in, connected starting point.
 */
package ru.zenvaro.megashare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenvaro.megashare.AndroidHost.waitFor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenvaro.megashare.controllers.activities.DialogActivity;
import ru.zenvaro.megashare.controllers.activities.Login;
import ru.zenvaro.megashare.controllers.activities.Registration;
import ru.zenvaro.megashare.controllers.fragments.DownloadsFragment;
import ru.zenvaro.megashare.controllers.fragments.NeedAuthFragment;
import ru.zenvaro.megashare.controllers.fragments.SharedDataFragment;
import ru.zenvaro.megashare.utils.services.ConnectionService;

/** Registration, login, logout, invite and the full-screen sign-in form. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends HostedApp {

    @Before
    public void startApp() {
        launchMain();
    }

    /** Menu "auth", then a button of the choice dialog: the form it opens. */
    static <T extends Activity> T openForm(ActivityController<main> mainController, int button, Class<T> form) {
        main activity = mainController.get();
        // The auth item opens a choice dialog; callers press its positive button to reach Login
        // and its negative button to reach Registration.
        shadowOf(activity).clickMenuItem(R.id.auth_mItem);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The looper is run so the click's work is done before the started intent is read.
        AndroidHost.run(50);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(form.getName(), intent.getComponent().getClassName());
        // Main is paused as the system would pause it under the form; callers must resume it once
        // the form is done.
        mainController.pause();
        // The form is built from the exact intent main sent, so any extras reach it.
        return Robolectric.buildActivity(form, intent).setup().get();
    }

    static void type(Activity form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Logs in through the login form and returns to main. */
    static void logIn(ActivityController<main> mainController, String login, String password) {
        Login form = openForm(mainController, DialogInterface.BUTTON_POSITIVE, Login.class);
        type(form, R.id.auth_inputLogin, login);
        type(form, R.id.auth_inputPass, password);
        form.findViewById(R.id.auth_signBtn).performClick();
        // The form finishes itself on a successful login; 10 s covers the round trip to the
        // backend.
        assertTrue(waitFor(form::isFinishing, 10000));
        // Main is resumed and the looper run so its resume work has happened before callers check
        // anything.
        mainController.resume();
        AndroidHost.run(100);
    }

    /** Registers through the registration form (terms accepted) and returns the form. */
    static Registration register(ActivityController<main> mainController, String login, String email, String pass, String pass2) {
        Registration form = openForm(mainController, DialogInterface.BUTTON_NEGATIVE, Registration.class);
        type(form, R.id.reg_login, login);
        type(form, R.id.reg_email, email);
        type(form, R.id.reg_pass, pass);
        type(form, R.id.reg_pass2, pass2);
        // After commit, the latest dialog is the terms dialog, and its positive button accepts the
        // terms.
        form.findViewById(R.id.reg_commit).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AndroidHost.run(50);
        // Returned without waiting, so each caller decides whether the form should finish or stay
        // open.
        return form;
    }

    /** A new user registered through the app and logged in; returns when both channels are identified. */
    static void registerAndConnect(ActivityController<main> mainController, String login) {
        register(mainController, login, login + "@example.com", "secret", "secret");
        // The login lands first; resuming main afterwards starts the channels, and both must be
        // identified before the helper returns.
        assertTrue(waitFor(() -> ThisApp.getGlobals().userIsLogged, 10000));
        mainController.resume();
        assertTrue(waitFor(() -> ThisApp.isFTCOpened() && ThisApp.getConnectionServiceInstance().ftcChanel.isIdentified
                && ThisApp.getConnectionServiceInstance().mainChanel.isIdentified, 10000));
    }

    private Menu menu() {
        // The options menu is rebuilt so it reflects the current login state.
        activity.invalidateOptionsMenu();
        AndroidHost.run(50);
        return shadowOf(activity).getOptionsMenu();
    }

    @Test
    public void registrationChecksTheFormAndSendsNothingOnBadInput() {
        ShadowToast.reset();
        // The inputs are an empty login, then two different passwords, then a three-letter
        // password; each register call pauses main again, hence the resumes between them.
        register(mainController, "", "a@example.com", "pass", "pass");
        assertEquals("Ошибка: имеются незаполненные поля!", ShadowToast.getTextOfLatestToast());
        mainController.resume();
        register(mainController, "anna", "a@example.com", "pass1", "pass2");
        assertEquals("Ошибка: пароли не совпали!", ShadowToast.getTextOfLatestToast());
        mainController.resume();
        register(mainController, "anna", "a@example.com", "abc", "abc");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка: минимальная длина пароля - 4"));
        AndroidHost.run(500);
        // After half a second exactly the three local messages exist, so no request went out that
        // could answer with a fourth toast, and nobody is logged in.
        assertEquals(3, ShadowToast.shownToastCount());
        assertFalse(ThisApp.getGlobals().userIsLogged);
    }

    @Test
    public void registrationLogsTheNewUserInAndRefusesTakenLoginsAndEmails() {
        Registration form = register(mainController, "boris", "boris@example.com", "secret", "secret");
        assertTrue(waitFor(form::isFinishing, 10000));
        // A successful registration logs the user in at once and saves the login in the default
        // preferences.
        assertEquals("Welcome, boris!", ShadowToast.getTextOfLatestToast());
        assertTrue(ThisApp.getGlobals().userIsLogged);
        assertEquals("boris", PreferenceManager.getDefaultSharedPreferences(activity).getString("login", ""));

        mainController.resume();
        // The same login with another e-mail, then another login with the same e-mail; the backend
        // refuses each, and the form stays open after a refusal.
        form = register(mainController, "boris", "other@example.com", "secret", "secret");
        assertTrue(waitFor(() -> "This login is already used.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        mainController.resume();
        form = register(mainController, "boris2", "boris@example.com", "secret", "secret");
        assertTrue(waitFor(() -> "This e-mail is already used.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(form.isFinishing());
    }

    @Test
    public void loginAnswersWrongPasswordAndUnknownLoginThenLogsInAndConnects() {
        register(mainController, "vera", "vera@example.com", "secret", "secret");
        assertTrue(waitFor(() -> ThisApp.getGlobals().userIsLogged, 10000));
        // Logged out directly so the login form can be tested against the new account.
        ThisApp.getHelpFuncs().logOutUser();
        mainController.resume();

        Login form = openForm(mainController, DialogInterface.BUTTON_POSITIVE, Login.class);
        type(form, R.id.auth_inputLogin, "vera");
        type(form, R.id.auth_inputPass, "wrong");
        form.findViewById(R.id.auth_signBtn).performClick();
        assertTrue(waitFor(() -> "Wrong password.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The form is reused and only the login changes, so the unknown login is sent with the
        // same wrong password.
        type(form, R.id.auth_inputLogin, "nobody");
        form.findViewById(R.id.auth_signBtn).performClick();
        assertTrue(waitFor(() -> "No user with this login.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertFalse(form.isFinishing());
        mainController.resume();

        logIn(mainController, "vera", "secret");
        assertEquals("Hello, vera!", ShadowToast.getTextOfLatestToast());
        // The subtitle joins the login and the user id.
        assertEquals("vera -> uID: " + ThisApp.getGlobals().user_id, activity.getSupportActionBar().getSubtitle());
        assertNotNull(menu().findItem(R.id.logout_mItem));
        // Logging in swaps tab 1 to Downloads and tab 3 to Shared data in place of their
        // logged-out pages.
        assertTrue(ThisApp.getGlobals().fragmentPagerAdapter.getItem(1) instanceof DownloadsFragment);
        assertTrue(ThisApp.getGlobals().fragmentPagerAdapter.getItem(3) instanceof SharedDataFragment);
        // The file channel opens after the login, so it is waited for; the data channel is
        // expected open by then.
        assertTrue(waitFor(ThisApp::isFTCOpened, 10000));
        assertTrue(ThisApp.isDTCOpened());
    }

    @Test
    public void logoutClearsTheUserAndReturnsToTheLoggedOutScreen() {
        register(mainController, "gleb", "gleb@example.com", "secret", "secret");
        mainController.resume();
        // Waiting for the data channel means the logout below closes an open connection.
        assertTrue(waitFor(ThisApp::isDTCOpened, 10000));

        shadowOf(activity).clickMenuItem(R.id.logout_mItem);
        AndroidHost.run(100);
        assertTrue(ShadowToast.showedToast("Good bye! ;-("));
        assertEquals("not logged", activity.getSupportActionBar().getSubtitle());
        // The default "x" tells a removed key apart from an empty one: logout writes an empty
        // login.
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("login", "x"));
        assertNull(menu().findItem(R.id.logout_mItem));
        assertNotNull(menu().findItem(R.id.auth_mItem));
        // Tab 1 goes back to NeedAuthFragment.
        assertTrue(ThisApp.getGlobals().fragmentPagerAdapter.getItem(1) instanceof NeedAuthFragment);
        // The data channel closes some time after the logout, within 8 s.
        assertTrue(waitFor(() -> !ThisApp.isDTCOpened(), 8000));
    }

    @Test
    public void logoutWorksAfterTheSystemStoppedTheConnectionService() {
        registerAndConnect(mainController, "zoya");
        // The service is stopped as the system might stop it, after which the app holds no service
        // instance.
        activity.stopService(new Intent(activity, ConnectionService.class));
        assertTrue(waitFor(() -> ThisApp.getConnectionServiceInstance() == null, 5000));

        shadowOf(activity).clickMenuItem(R.id.logout_mItem);
        // The logout runs for 5.5 s with no service and must still clear the user.
        AndroidHost.run(5500);
        assertEquals("not logged", activity.getSupportActionBar().getSubtitle());
        assertFalse(ThisApp.getGlobals().userIsLogged);
    }

    @Test
    public void inviteOpensAChooserWithTheInviteText() {
        shadowOf(activity).clickMenuItem(R.id.shareApp_mItem);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("MegaSHARE", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.inviteText), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void fullScreenSignInFormSaysCoolOnTheButtonAndOnSend() {
        // DialogActivity is built on its own, not through main.
        DialogActivity form = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // Full screen is read from the window flags.
        assertTrue((form.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        form.findViewById(R.id.auth_signBtn).performClick();
        AndroidHost.run(50);
        assertEquals("COOL", ShadowToast.getTextOfLatestToast());
        // The toast is reset so the second COOL can only come from the IME send action on the
        // password field, which must behave like the button.
        ShadowToast.reset();
        ((EditText) form.findViewById(R.id.auth_inputPass)).onEditorAction(EditorInfo.IME_ACTION_SEND);
        AndroidHost.run(50);
        assertEquals("COOL", ShadowToast.getTextOfLatestToast());
    }
}
