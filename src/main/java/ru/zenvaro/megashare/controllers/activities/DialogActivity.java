/*
 * Shows the login layout full screen with no title bar and wires its keyboard flow. Next on the
 * login field moves focus to the password field. Send on the password field hides the keyboard and
 * clicks the sign-in button, and that button only shows a toast reading COOL. The home menu item
 * acts as Back.
 */
package ru.zenvaro.megashare.controllers.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenvaro.megashare.R;
import ru.zenvaro.megashare.ThisApp;

public class DialogActivity extends Activity {
 /**
  * Holds this activity so the anonymous listeners, where this is the listener, can reach
  * getSystemService.
  */
 Context thisActivityContext;

 @Override
 protected void onCreate(Bundle savedInstanceState) {
  super.onCreate(savedInstanceState);

  // Window features must be requested before setContentView below, or the framework throws.
  requestWindowFeature(Window.FEATURE_NO_TITLE);
  getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    WindowManager.LayoutParams.FLAG_FULLSCREEN);

  setContentView(R.layout.activity_login);
  thisActivityContext = this;
  //---------------VARS------------------------------

  final EditText login_txt = (EditText) findViewById(R.id.auth_inputLogin);
  final EditText pass_txt = (EditText) findViewById(R.id.auth_inputPass);
  final LinearLayout login_commit = (LinearLayout) findViewById(R.id.auth_signBtn);

  login_txt.setText("");
  pass_txt.setText("");
  login_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
     if (actionId == EditorInfo.IME_ACTION_NEXT)
      pass_txt.requestFocus();
     // Returning true consumes every editor action on the login field, not only Next.
     return true;
    }
   }
  );

  pass_txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
    // callOnClick needs API 15, which is why the listener is annotated for that level.
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
     if (actionId == EditorInfo.IME_ACTION_SEND) {
      InputMethodManager imm = (InputMethodManager)thisActivityContext.getSystemService(Service.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(pass_txt.getWindowToken(), 0);
      login_commit.callOnClick();
     }
     // Returning false lets the field's default handling run after this one.
     return false;
    }
   }
  );

  login_commit.setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    ThisApp.getHelpFuncs().showLongToastInMainThread("COOL");
   }
  });
 }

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
