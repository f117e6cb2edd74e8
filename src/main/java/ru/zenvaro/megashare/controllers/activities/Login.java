/*
 * Signs a user in by sending the login and encoded password, with the device id, as JSON to the
 * service URL through Ion, and lets the reply's result code decide what follows. On request_OK the
 * returned user id, login and device record id are written into the shared globals, the user is
 * marked as logged in and the data saved locally. The screen then closes, runDTC is called, and
 * five seconds later clearDB runs if isDTCRunning reports true. Other known codes and network
 * errors show a toast and keep the screen open. Keyboard actions chain the login field, the
 * password field and the sign-in button.
 */
package ru.zenvaro.megashare.controllers.activities;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;

public class Login extends AppCompatActivity {

    /**
     * Holds the activity so the anonymous listeners and the Ion callback, where this is not the
     * activity, can use it as a Context.
     */
    Context thisActivityContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        thisActivityContext = this;

        // getSupportActionBar returns null when the theme has no action bar; the catch then logs
        // the NullPointerException and the form still gets set up.
        try {
            //тут тулбар
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Passing null as the theme loads the drawable without theme attributes applied.
            Drawable upArrow = ResourcesCompat.getDrawable(thisActivityContext.getResources(), R.drawable.back_arrow, null);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        catch (Exception ignore){
            ignore.printStackTrace();
        }


        //vars
        final EditText login_txt = (EditText) findViewById(R.id.auth_inputLogin);
        final EditText pass_txt = (EditText) findViewById(R.id.auth_inputPass);
        final LinearLayout login_commit = (LinearLayout) findViewById(R.id.auth_signBtn);

        //настроєчки
        login_txt.setText("");
        pass_txt.setText("");
        // Next moves focus to the password field; returning true consumes every action, so the
        // keyboard's own handling never runs for this field.
        login_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                     @Override
                                     public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                         if(actionId == EditorInfo.IME_ACTION_NEXT)
                                             pass_txt.requestFocus();
                                         return true;
                                     }
                                 }
        );

        // callOnClick needs API 15. Send hides the keyboard and runs the same click handler as
        // tapping the button, and returning false leaves the default handling in place.
        pass_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                     @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
                                     @Override
                                     public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                         if(actionId == EditorInfo.IME_ACTION_SEND) {
                                             InputMethodManager imm = (InputMethodManager)thisActivityContext.getSystemService(Service.INPUT_METHOD_SERVICE);
                                             imm.hideSoftInputFromWindow(pass_txt.getWindowToken(), 0);
                                             login_commit.callOnClick();
                                         }
                                         return false;
                                     }
                                 }
        );

        login_commit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //прячем клавиатуру ептить
                InputMethodManager imm = (InputMethodManager)thisActivityContext.getSystemService(Service.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(pass_txt.getWindowToken(), 0);
                //собираем жсон
                JsonObject json = new JsonObject();
                // The command field selects the server action. osType is sent as the string 0, and
                // the password goes out only in the form returned by encodeString.
                json.addProperty("command", "authUserByPass");
                json.addProperty("login", login_txt.getText().toString());
                json.addProperty("password",
                        ThisApp.getHelpFuncs().encodeString(pass_txt.getText().toString()));
                json.addProperty("uniqueDeviceID", ThisApp.getGlobals().device_id);
                json.addProperty("osType", "0");

                //запрос на сервак
                Ion.getDefault(thisActivityContext);
                // The request is asynchronous: onClick returns at once, and onCompleted later
                // receives either a non-null exception or the parsed JSON reply.
                Ion.with(thisActivityContext)
                        .load(ThisApp.getGlobals().serviceURL)
                        .progress(new ProgressCallback() {
                            @Override
                            public void onProgress(long l, long l1) {
                            }
                        })
                        .setJsonObjectBody(json)
                        .asJsonObject()
                        .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                // A non-null exception means the request or the JSON parsing
                                // failed, and the generic connection-error toast in the else
                                // branch is shown instead.
                                if (e == null) {
                                    try{
                                        // A null result, or a missing or non-primitive result
                                        // field, throws here; the catch below only prints the
                                        // trace, so the user sees nothing.
                                        String res = result.getAsJsonPrimitive("result").getAsString();
                                        // Result codes other than the four handled ones fall
                                        // through every branch and leave the screen unchanged with
                                        // no message.
                                        if (res.equals("request_OK")) {
                                            //данные получены!
                                            ThisApp.getGlobals().user_id = result.getAsJsonPrimitive("user_id").getAsString();
                                            ThisApp.getGlobals().login = result.getAsJsonPrimitive("login").getAsString();
                                            ThisApp.getGlobals().dbDevice_id = result.getAsJsonPrimitive("dbDevice_id").getAsString();
                                            ThisApp.getGlobals().userIsLogged = true;
                                            ThisApp.getHelpFuncs().saveLocalUserData();
                                            Toast.makeText(thisActivityContext,
                                                    "Hello, " + ThisApp.getGlobals().login+ "!", Toast.LENGTH_LONG).show();
                                            // The activity is closed through onBackPressed, but
                                            // the rest of this callback still runs afterwards.
                                            Login.this.onBackPressed();
                                            //запускаем ДТС
                                            ThisApp.hideNotification();
                                            ThisApp.getConnectionServiceInstance().runDTC();
                                            // This Handler binds to the looper of the thread
                                            // running the callback. After 5000 ms the database is
                                            // cleared only if isDTCRunning reports true; otherwise
                                            // it is kept.
                                            new Handler().postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if(ThisApp.getConnectionServiceInstance().isDTCRunning())
                                                        ThisApp.getDBhelper().clearDB(); //успешно, можно чистить все
                                                }
                                            }, 5000);
                                        }
                                        else if(res.equals("badPassword")){
                                            //пароль не подошел
                                            Toast.makeText(thisActivityContext,
                                                    getResources().getString(R.string.authRequest_badPassword)
                                                    , Toast.LENGTH_LONG).show();
                                        }
                                        else if(res.equals("loginNotExist")){
                                            //логин не найден
                                            Toast.makeText(thisActivityContext,
                                                    getResources().getString(R.string.authRequest_loginNotExist)
                                                    , Toast.LENGTH_LONG).show();
                                        }
                                        else if(res.equals("request_BAD")) {
                                            //что-то не подключается
                                            Toast.makeText(thisActivityContext,
                                                    getResources().getString(R.string.ionRequest_BAD)
                                                    , Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    catch (Exception ex){
                                        ex.printStackTrace();
                                    }
                                }
                                else
                                    Toast.makeText(thisActivityContext,
                                            "Произошла непредвиденная ошибка. Проверьте соединение с интернетом.",
                                            Toast.LENGTH_LONG).show();
                            }
                        });
            }
        });




    }

    /**
     * The home button enabled in the action bar set-up acts as Back; other items go to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem mainMenuItem) {
        boolean returnValue;
        switch (mainMenuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(mainMenuItem);
                break;
        }
        return returnValue;
    }
}
