/*
 * Base Activity that prepares process-wide services in onCreate and tears down its dialogs in
 * onDestroy. On creation it initializes AppLogger once per process, installs a CrashHandler as the
 * default uncaught-exception handler, opens the private "setting" preferences and registers a
 * JVM-wide java.net.Authenticator fed from the stored username and password. Setting
 * backKeyIntercepted routes the first Back press through a quit confirmation, which
 * quitPromptEnabled can suppress. The remaining lifecycle overrides only log entry under tag.
 */
package com.quadevio.calculator.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.quadevio.calculator.R;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

import app.calculator.support.StringHolder;

import app.log.AppLogger;
import app.log.CrashHandler;

public class BaseActivity extends Activity {
	protected String tag = "Stan";
	protected Boolean backKeyIntercepted = Boolean.FALSE, quitPromptEnabled = Boolean.TRUE;
	/**
	 * Static, so AppLogger.init runs only for the first instance in the process;
	 * BaseFragmentActivity keeps its own separate flag.
	 */
	private static boolean initialized = false;

	private ProgressDialog busyDialog;

	protected SharedPreferences preferences;

	protected ProgressDialog progressDialog;
	private LinearLayout overlay;
	
	protected void dismissBusyDialog() {
		AppLogger.logCallerEnter(tag);
		try {
			// Cancels and drops the reference only while the dialog is showing; exceptions are
			// swallowed so onDestroy can carry on.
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
			// Hiding the overlay re-enables the quit prompt for the Back key.
			quitPromptEnabled = Boolean.TRUE;
		}
	}
	
	protected void dismissProgressDialog() {
		AppLogger.logCallerEnter(tag);
		try {
			// A dialog that is not showing keeps its reference.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
				progressDialog = null;
			}
		} catch (Exception e) {
		}
	}
	
	protected void configureAuthenticator() {
		// These copies are taken once here, while the Authenticator below rereads preferences on
		// each request, so later credential edits reach it but not these fields. Missing keys
		// yield empty strings.
		StringHolder.username = preferences.getString("username", "");
		StringHolder.password = preferences.getString("password", "");

		// setDefault is process-wide, so each created activity replaces the previous Authenticator
		// with one bound to its own preferences.
		Authenticator.setDefault(new Authenticator() {

			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(preferences.getString("username", ""), preferences
						.getString("password", "").toCharArray());
			}
		});
	}
	
	protected void showQuitDialog() {
		AppLogger.logCallerEnter(tag);
		// No dialog is built for an activity that is already finishing.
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
		// Must be set before configureAuthenticator below, which reads it.
		preferences = getSharedPreferences("setting", MODE_PRIVATE);

		super.onCreate(savedInstanceState);
		
		configureAuthenticator();
	}
	
	@Override
	protected void onDestroy() {
		AppLogger.logCallerEnter(tag);
		// Cleanup runs after super.onDestroy; each helper checks for null first.
		super.onDestroy();
		
		dismissProgressDialog();
		hideOverlay();
		dismissBusyDialog();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		AppLogger.logCallerEnter(tag);
		// With interception on, the superclass handler is skipped; a repeat count of 0 shows the
		// dialog only for the initial press, not for auto-repeats while the key is held.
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
