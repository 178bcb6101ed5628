/*
 * Shows a crash report and lets the user send it or leave. onCreate fills a scrolling text view
 * with a tip naming the app and its version, four device identifiers, the last stored calculation
 * and the "stacktrace" extra. The send button passes that text to an app that handles ACTION_SEND
 * plain text, and the restart button opens MainActivity. The back key goes to the home screen, and
 * both of these last two finish this activity.
 */
package com.quadevio.libs.log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quadevio.calculator.MainActivity;
import com.quadevio.calculator.R;

public class BugReportActivity extends Activity {

	/**
	 * Returns the installed versionName, or an empty string if the package lookup throws.
	 */
	private String getAppVersion() {
		String version = "";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (Exception e) {
			
		}
		return version;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bug_report_view);
		Intent intent = getIntent();
		final String msg = intent.getStringExtra("stacktrace");
		
		final TextView reportText = findViewById(R.id.report_text);
		reportText.setMovementMethod(ScrollingMovementMethod.getInstance());
		reportText.setClickable(false);
		reportText.setLongClickable(false);

		
		final String appVersion = getAppVersion();
		reportText.append(getString(R.string.crash_tip,getString(R.string.app_name)+appVersion));
        reportText.append(Build.MODEL+"\n");
        reportText.append(Build.PRODUCT+"\n");
        reportText.append(Build.DEVICE+"\n");
        reportText.append(Build.HARDWARE+"\n\n");
		
		// Reads "lastCalc" from the private "setting" preferences; if it was never stored, the
		// literal default string is shown instead.
		SharedPreferences sharedPrefs = getSharedPreferences("setting", Context.MODE_PRIVATE);
		reportText.append("LastCalc: "+sharedPrefs.getString("lastCalc", "defValue")+"\n\n");
		
		reportText.append(msg);

		View sendButton = findViewById(R.id.send_report);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "bugreport@mail.example" });
					// Sends the text exactly as shown, including the device and preference lines
					// added above.
					intent.putExtra(Intent.EXTRA_TEXT, reportText.getText().toString());
					intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+appVersion+" exception report");


					startActivity(intent);
				} catch (Exception e) {					
					Toast toast = Toast.makeText(getBaseContext(), "Error! Don't have email app",Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
					toast.show();

				}
			}
		});

		
		// Restart
		View restart = findViewById(R.id.restart_app);
		restart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplicationContext(), MainActivity.class);
				startActivity(i);
				finish();

			}
		});
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the home screen as a new task and finishes this screen, in place of the
        // default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_HOME);
            startActivity(intent);
        	finish();
            return false;

        }
        return super.onKeyDown(keyCode, event);
    }
}
