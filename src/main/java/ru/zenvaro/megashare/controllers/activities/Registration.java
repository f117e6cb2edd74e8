/*
 * Registers a new account. The form checks that all four fields are filled, that both passwords
 * match and that the password has at least four characters. It then sends the login, encoded
 * password, email, device id and sex as JSON to the service URL through Ion. Tapping the commit
 * button first shows the terms of use, and only accepting them runs the registration. A request_OK
 * reply is handled as in sign-in: the returned ids go into the shared globals, the user is marked
 * as logged in, the screen closes and runDTC is called. Two check boxes act as a single sex
 * choice.
 */
package ru.zenvaro.megashare.controllers.activities;

import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

public class Registration extends AppCompatActivity {
    /**
     * Keeps the activity so the listeners, the dialog builder and the Ion callback can use it as a
     * Context.
     */
    Context thisActivityContext;

    /**
     * The form's fields, set in onCreate and read by regUser.
     */
    EditText reg_login, reg_email, reg_pass, reg_pass2;
    /**
     * Sent as the sex field. Each check box handler overwrites it only when its own box becomes
     * checked.
     */
    String sex = "1"; //1 - man, 0 - woman

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);

        thisActivityContext = this;
        // getSupportActionBar returns null if the theme has no action bar; the catch logs that and
        // lets the form set-up continue.
        try {
            //тут тулбар
            ActionBar actionBar = getSupportActionBar();
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            Drawable upArrow = ResourcesCompat.getDrawable(thisActivityContext.getResources(), R.drawable.back_arrow, null);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        }
        catch (Exception ignore){
            ignore.printStackTrace();
        }


        //---------VARS------------
        LinearLayout commit_btn = (LinearLayout) findViewById(R.id.reg_commit);
        // These are kept as fields rather than locals because regUser reads them after onCreate
        // has returned.
        reg_login = (EditText) findViewById(R.id.reg_login);
        reg_email = (EditText) findViewById(R.id.reg_email);
        reg_pass = (EditText) findViewById(R.id.reg_pass);
        reg_pass2 = (EditText) findViewById(R.id.reg_pass2);

        reg_email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Next moves focus down the form, from login to email to password to repeat. Each of these
        // listeners returns true, consuming every action.
        reg_login.setOnEditorActionListener(new TextView.OnEditorActionListener() {
          @Override
          public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
              if(actionId == EditorInfo.IME_ACTION_NEXT)
                  reg_email.requestFocus();
              return true;
          }
      }
        );

        reg_email.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_NEXT)
                    reg_pass.requestFocus();
                return true;
            }
        }
        );

        reg_pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                   @Override
                   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                       if(actionId == EditorInfo.IME_ACTION_NEXT)
                            reg_pass2.requestFocus();
                       return true;
                   }
               }
        );

        reg_pass2.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the last field only hides the keyboard; it does not start registration,
                // which needs the commit button.
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)thisActivityContext.getSystemService(Service.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(reg_pass2.getWindowToken(), 0);
                }
                return true;
            }
        }
        );


        //checkboxes
        final CheckBox check_sex_man = (CheckBox) findViewById(R.id.addPatient_check_sex_man);
        final CheckBox check_sex_woman = (CheckBox) findViewById(R.id.addPatient_check_sex_woman);

        //listeners
        check_sex_man.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The two handlers trigger each other, because setChecked fires the other box's
                // listener whenever its state changes. Checking woman unchecks man, whose handler
                // then calls setChecked(true) on woman; woman is already checked, so nothing more
                // fires, and sex becomes 0. Unchecking man instead checks woman, which sets sex to
                // 0 and unchecks man, already unchecked. After any tap one box is left checked.
                if (isChecked) {
                    check_sex_woman.setChecked(false);
                    sex = "1";
                } else
                    check_sex_woman.setChecked(true);
            }
        });
        check_sex_woman.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    check_sex_man.setChecked(false);
                    sex = "0";
                } else
                    check_sex_man.setChecked(true);
            }
        });


        commit_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loaded terms text has each sequence of backslash, backslash, n turned into a
                // real line break. For example, a loaded a\\nb shows as a and b on two lines.
                String text_ = thisActivityContext.getResources().getString(R.string.termsOfUse_text).replace("\\\\n", "\n");
                AlertDialog.Builder builder = new AlertDialog.Builder(thisActivityContext);
                builder.setTitle(thisActivityContext.getResources().getString(R.string.termsOfUse));
                // Only the positive button leads to regUser; the negative button just shows a
                // sad-face toast, and the dialog closes either way.
                builder.setMessage(text_).setPositiveButton
                        (thisActivityContext.getResources().getString(R.string.permissionsReason_accept),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //регистрируем пользователя
                                regUser();
                            }
                        }).setNegativeButton
                        (thisActivityContext.getResources().getString(R.string.cancelBtn_activity_login),new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ThisApp.getHelpFuncs().showLongToastInMainThread(":'-(");
                            }
                        });
                builder.create().show();
            }
        });
    }

    /**
     * Runs on the UI thread from the dialog's button. Validation failures show a toast and return
     * without sending a request.
     */
    private void regUser(){

// Checks run in order: an empty field, a password mismatch, then length. length() > 3 means at
// least four characters, so abc is rejected and abcd accepted. Any exception thrown while reading
// the fields or building the request lands in the outer catch.
try{
        //проверяем правильность заполнения регистрационной формы
        if(!reg_login.getText().toString().equals("") &&
                !reg_email.getText().toString().equals("") &&
                !reg_pass.getText().toString().equals("") &&
                !reg_pass2.getText().toString().equals("")){
            //все поля заполнены, сверяем пароли
            if(reg_pass.getText().toString().equals(reg_pass2.getText().toString())){
                //Пароли одинаковые, можно пилить. Но сначала посмотрим минимальную длину
                if(reg_pass.length() > 3){
                    //все превосходно, можно пилить
                    //собираем жсон
                    JsonObject json = new JsonObject();
                    // The command field selects the server action. sex is 1 or 0 from the check
                    // boxes, osType is always sent as 0, and only the encoded password is sent.
                    json.addProperty("command", "regUser");
                    json.addProperty("login", reg_login.getText().toString());
                    json.addProperty("password", ThisApp.getHelpFuncs().encodeString(reg_pass.getText().toString()));
                    json.addProperty("email", reg_email.getText().toString());
                    json.addProperty("uniqueDeviceID", ThisApp.getGlobals().device_id);
                    json.addProperty("sex", sex); //1 - man, 0 - woman
                    json.addProperty("osType", "0");

                    //запрос на сервак
                    Ion.getDefault(thisActivityContext);
                    // The call is asynchronous: regUser returns before onCompleted gets either a
                    // non-null exception or the parsed reply.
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
                            // A transport or parse failure shows the web-error string. A null
                            // result or a missing result field instead throws inside the inner try
                            // and is only printed.
                            if (e == null) {
                                try{
                                    String res = result.getAsJsonPrimitive("result").getAsString();
                                    // Codes besides request_OK, emailExist, loginExist and
                                    // request_BAD match no branch, so nothing is shown.
                                    if (res.equals("request_OK")) {
                                        //данные получены!
                                        ThisApp.getGlobals().user_id = result.getAsJsonPrimitive("user_id").getAsString();
                                        ThisApp.getGlobals().login = result.getAsJsonPrimitive("login").getAsString();
                                        ThisApp.getGlobals().dbDevice_id = result.getAsJsonPrimitive("dbDevice_id").getAsString();
                                        ThisApp.getGlobals().userIsLogged = true;
                                        ThisApp.getHelpFuncs().saveLocalUserData();
                                        Toast.makeText(thisActivityContext,
                                                "Welcome, " + ThisApp.getGlobals().login+ "!", Toast.LENGTH_LONG).show();
                                        // onBackPressed closes the screen, but the remaining
                                        // statements in this callback still run.
                                        Registration.this.onBackPressed();
                                        //запускаем ДТС
                                        ThisApp.hideNotification();
                                        ThisApp.getConnectionServiceInstance().runDTC();
                                        // The handler posts to the looper of the callback's
                                        // thread. After 5000 ms the database is cleared only when
                                        // isDTCRunning is true.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                if(ThisApp.getConnectionServiceInstance().isDTCRunning())
                                                    ThisApp.getDBhelper().clearDB(); //успешно, можно чистить все
                                            }
                                        }, 5000);
                                    }
                                    else if(res.equals("emailExist")){
                                        //email уже использован
                                        Toast.makeText(thisActivityContext,
                                                getResources().getString(R.string.regRequest_emailAlreadyUsed)
                                                , Toast.LENGTH_LONG).show();
                                    }
                                    else if(res.equals("loginExist")){
                                        //login уже использован
                                        Toast.makeText(thisActivityContext,
                                                getResources().getString(R.string.regRequest_loginAlreadyUsed)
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
                                        getResources().getString(R.string.ionConnectionErrorText_webError)
                                        , Toast.LENGTH_LONG).show();
                        }
                    });

                }
                else
                    Toast.makeText(thisActivityContext, "Ошибка: минимальная длина пароля - 4 символа. максимальная - 100!", Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(thisActivityContext, "Ошибка: пароли не совпали!", Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(thisActivityContext, "Ошибка: имеются незаполненные поля!", Toast.LENGTH_LONG).show();
    }
    catch (Exception e){
        // Only the frames are logged, one Log.e line each, without the exception's type or
        // message.
        StackTraceElement[] stackTraceElements = e.getStackTrace();
        for (StackTraceElement element : stackTraceElements)
            Log.e("StackTrace", element.toString());
    }
    }

    /**
     * Home acts as Back and is reported as handled; other menu items go to the superclass.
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
