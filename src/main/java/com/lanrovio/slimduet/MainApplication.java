package com.lanrovio.slimduet;

import android.app.Application;
import android.content.Context;

public class MainApplication extends Application {
	/** The application context, for work that outlives an activity. */
	public static Context mMainContext;

	@Override
	public void onCreate() {
		super.onCreate();
		mMainContext = getApplicationContext();
	}
}
