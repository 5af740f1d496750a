/*
 * Sign-in screen: the button hashes the password, deletes any stored session_token, queues
 * rpc.signin and starts LoginWork. LoginWork polls that preference every 250 ms for up to 30 s
 * behind a progress dialog. An empty or "ERROR" token then shows an invalid-login toast and keeps
 * the screen; any other token finishes it. Pausing cancels the poll, which only dismisses the
 * dialog.
 */
package com.elmerio.codi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

/**
 * Signs in an existing account: queues signin and waits, as the registration screens do, for
 * RpcThread to store the session token.
 */
public class Login extends Activity {
	private static final String TAG = "login";

	protected RpcHandler rpc;
	LoginWork myLoginWork;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		rpc = RpcHandler.getRpcHandler(this);

		Button signInButton = (Button) findViewById(R.id.signInButton);
		signInButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = ((EditText) findViewById(R.id.name_field)).getText().toString();
				String pass = ((EditText) findViewById(R.id.password_field)).getText().toString();
				try {
					// RpcThread.signin writes session_token whatever the answer, so its absence
					// means the answer has not come yet.
					PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit()
							.remove("session_token").commit();
					// The removal is committed before the call is queued, so an early answer
					// cannot be erased by it.
					rpc.signin(name, AeSimpleSHA1.SHA1(pass));
					myLoginWork = new LoginWork();
					myLoginWork.execute();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
		});

		TextView registerLink = (TextView) findViewById(R.id.registerLink);
		registerLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), Register1.class));
				finish();
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		if (myLoginWork != null) {
			// cancel(false) does not interrupt the sleep; the loop sees isCancelled within 250 ms,
			// and onCancelled runs instead of onPostExecute.
			myLoginWork.cancel(false);
		}
	}

	protected class LoginWork extends AsyncTask<Void, Void, Void> {
		ProgressDialog loadingDiag;

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			Date sentTime = new Date();
			// A timeout leaves the token absent, which onPostExecute reads as "" and treats as a
			// failed login.
			while (!isCancelled() && !prefs.contains("session_token")
					&& new Date().getTime() - sentTime.getTime() < 30000L) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					return null;
				}
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDiag = ProgressDialog.show(Login.this, "", getString(R.string.login_loading_dialog), true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadingDiag.dismiss();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			loadingDiag.dismiss();
			String token = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
					.getString("session_token", "");
			Log.d(TAG, "signed in: " + !(token.equals("") || token.equals("ERROR")));
			if (token.equals("") || token.equals("ERROR")) {
				Toast.makeText(Login.this, R.string.login_invalidLogin, Toast.LENGTH_SHORT).show();
			} else {
				finish();
			}
		}
	}
}
