/*
 * Stores the Application object in a static field during onCreate, so any code can fetch it as a
 * Context.
 */
package com.quadevio.calculator;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {
	private static MyApp instance;

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}
	
	public static Context getAppContext(){
		return instance;
	}
	
	public static MyApp getInstance(){
		return instance;
	}
}
