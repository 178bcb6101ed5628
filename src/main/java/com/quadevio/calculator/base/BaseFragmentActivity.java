/*
 * Same setup as BaseActivity, built on FragmentActivity and keeping its preferences in prefs.
 * onCreate initializes AppLogger once per process, installs a CrashHandler as the default
 * uncaught-exception handler, opens the private "setting" preferences and then registers a
 * JVM-wide java.net.Authenticator using the stored credentials. When backKeyIntercepted is set,
 * Back asks for confirmation before finishing unless quitPromptEnabled is off. onDestroy closes
 * the dialogs and hides the overlay; other lifecycle methods only log.
 */
package com.quadevio.calculator.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.quadevio.calculator.R;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import app.calculator.support.StringHolder;

import app.log.AppLogger;
import app.log.CrashHandler;

public class BaseFragmentActivity extends FragmentActivity {
	protected String tag = "Stan";
	protected Boolean backKeyIntercepted = Boolean.FALSE, quitPromptEnabled = Boolean.TRUE;
	/**
	 * Separate from BaseActivity's flag, so AppLogger.init can run once for each of the two base
	 * classes.
	 */
	private static boolean initialized = false;

	private ProgressDialog busyDialog;

	protected SharedPreferences prefs;

	protected ProgressDialog progressDialog;
	private LinearLayout overlay;
	
	protected void dismissBusyDialog() {
		AppLogger.logCallerEnter(tag);
		try {
			// Only a showing dialog is cancelled and forgotten; any exception is ignored so
			// destruction is not interrupted.
			if (busyDialog != null && busyDialog.isShowing()) {
				busyDialog.cancel();
				busyDialog = null;
			}
		} catch (Exception e) {
		}
	}

	protected void hideOverlay() {
		if (overlay != null) {
			overlay.setVisibility(View.GONE);
			// Re-enables the Back-key quit prompt once the overlay is gone.
			quitPromptEnabled = Boolean.TRUE;
		}
	}
	
	protected void dismissProgressDialog() {
		AppLogger.logCallerEnter(tag);
		try {
			// Leaves a non-showing dialog referenced.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}
	
	protected void configureAuthenticator() {
		// Snapshot taken once; the Authenticator below reads prefs again on every request, so it
		// sees later changes these fields miss. Absent keys become empty strings.
		StringHolder.username = prefs.getString("username", "");
		StringHolder.password = prefs.getString("password", "");

		// Replaces any Authenticator previously set by another activity, for the whole process.
		Authenticator.setDefault(new Authenticator() {

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(prefs.getString("username", ""), prefs
						.getString("password", "").toCharArray());
			}
		});
	}
	
	protected void showQuitDialog() {
		AppLogger.logCallerEnter(tag);
		// Skips building a dialog once the activity is finishing.
		if (isFinishing()) {
			return;
		}
		
		AlertDialog dialog = new AlertDialog.Builder(this).setTitle(getString(R.string.quit))
				.setMessage(getString(R.string.quitprocess, getString(R.string.app_name)))
				.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create();
		// Tapping outside closes the dialog and keeps the activity open, like Cancel.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppLogger.logCallerEnter(tag);
		if (!initialized) {
			AppLogger.init(this);
			initialized = true;
		}
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		// Assigned before configureAuthenticator, which depends on it.
		prefs = getSharedPreferences("setting", MODE_PRIVATE);

		super.onCreate(savedInstanceState);
		
		configureAuthenticator();
	}
	
	@Override
	protected void onDestroy() {
		AppLogger.logCallerEnter(tag);
		// Dialogs and overlay are released after super.onDestroy; each helper tolerates null.
		super.onDestroy();
		
		dismissProgressDialog();
		hideOverlay();
		dismissBusyDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.logCallerEnter(tag);
		// Only the first press (repeat count 0) opens the dialog; held-key repeats are swallowed
		// without reaching the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && backKeyIntercepted) {
			if (quitPromptEnabled && (event.getRepeatCount() == 0)) {
				showQuitDialog();
			}
			
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		AppLogger.logCallerEnter(tag);
		super.onPause();
	}
	
	@Override
	protected void onRestart() {
		AppLogger.logCallerEnter(tag);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		AppLogger.logCallerEnter(tag);
		super.onResume();
	}

	@Override
	protected void onStart() {
		AppLogger.logCallerEnter(tag);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		AppLogger.logCallerEnter(tag);
		super.onStop();
	}
}
