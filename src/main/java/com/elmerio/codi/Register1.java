/*
 * Runs the first registration screen. It reads a user name and a password typed twice. When all
 * three fields are filled and both passwords match, it passes the name and password to Register2
 * as Intent extras and closes itself. Otherwise it shows a short Toast for the first failing
 * check. The Back key is swallowed, and the activity finishes whenever it is paused.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class Register1 extends Activity {
  private static final String TAG = "register";
  EditText name;
  EditText pass;  
  EditText pass2; 
  protected RpcHandler rpc;
  String nameString, passString, passString2;
  int yobInt;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.register1);
    TextView loginLink = (TextView) findViewById(R.id.loginLink);
    // Switching to Login also finishes this screen, so Back from Login cannot return here.
    loginLink.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent in = new Intent(getApplicationContext(), Login.class);
        Register1.this.startActivity(in);
        finish();
      }
    });

    Button nextButton = (Button) findViewById(R.id.nextButton);
    nextButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        validLogin();
      }
    });
  }

  /**
   * Finishing on every pause means the activity is torn down as soon as it leaves the foreground,
   * for example when Register2 starts or the app goes to the background. Typed input is not kept.
   */
  @Override
  public void onPause() {
    super.onPause();
    finish();
  }
  
  /**
   * Checks run in order and stop at the first failure, so only one message is shown per press.
   * Whitespace-only input passes, because only an exact empty string is rejected. Returns true
   * only when Register2 is started; the button handler ignores the result.
   */
  private boolean validLogin() {
    rpc = RpcHandler.getRpcHandler(this);
    
    name = (EditText) findViewById(R.id.name_field);
    pass = (EditText) findViewById(R.id.password_field);
    pass2 = (EditText) findViewById(R.id.password2_field);
    nameString = name.getText().toString();
    passString = pass.getText().toString();
    passString2 = pass2.getText().toString();
    // Check each of these fields to make sure they are valid inputs
    if (nameString.equals("")) {
      Toast.makeText(this, R.string.register1_invalid_username_msg,
          Toast.LENGTH_SHORT).show();
    } else if (passString.equals("")) {
      Toast.makeText(this, R.string.register1_blank_password_msg,
          Toast.LENGTH_SHORT).show();
    } else if (passString2.equals("")) {
      Toast.makeText(this, R.string.register1_blank_password_msg,
          Toast.LENGTH_SHORT).show();
    } else if (!passString.equals(passString2)) {
      Toast.makeText(this, R.string.register1_password_mismatch_msg,
          Toast.LENGTH_SHORT).show();
    } else {// Everything is fine, go on to the next registration step
      
      Intent in = new Intent(this, Register2.class);
      in.putExtra("nameString", nameString);
      in.putExtra("passString", passString);
      this.startActivity(in);
      Log.d(TAG, "Killing Register1");
      finish();
      return true;
    }
    return false;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Consuming BACK keeps the user on this screen. Leaving is only possible through the login
    // link or a successful Next.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }
  
  /**
   * Keeps characters in their original order and drops the rest. For example, "a1-2b3" becomes
   * "123", "" gives "", and null is returned as null. Character.isDigit also accepts non-ASCII
   * Unicode digits.
   */
  public static String getOnlyNumerics(String str) {

    if (str == null) {
        return null;
    }
    StringBuffer strBuff = new StringBuffer();
    char c;

    for (int i = 0; i < str.length() ; i++) {
        c = str.charAt(i);

        if (Character.isDigit(c)) {
            strBuff.append(c);
        }
    }
    return strBuff.toString();
}
  
  @Override
  public void onDestroy() {
    Log.d(TAG, "Register destroyed");
    super.onDestroy();
  }
}
