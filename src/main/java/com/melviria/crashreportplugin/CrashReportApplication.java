/*
 * Installs the crash reporter as the process-wide default handler when the application starts. It
 * then caches the app's version name and code in static fields, which the reporter reads while it
 * builds each report.
 */
package com.melviria.crashreportplugin;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * crash report application.
 * It should defined in the AndroidManifest.xml to initialize the custom uncaught exception reporter.
 *
 */
public class CrashReportApplication extends Application {

	/**
	 * These stay null and 0 if the package lookup fails, or if a crash happens before onCreate has
	 * read them.
	 */
	private static String appVersion;
	private static int appVersionCode;

	public void onCreate() {
		super.onCreate();
		// The reporter's constructor runs before setDefaultUncaughtExceptionHandler, so it saves
		// the handler that was installed before it and can forward crashes to that handler.
		Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionReporter());
		Log.d("crashreport", "custom uncaught exception reporter was initialized.");

		retrieveAppInfos();
		Log.d("crashreport", "system infos were retrieved.");
	}

	private void retrieveAppInfos() {
		Context context = getApplicationContext();
		PackageManager packageManager = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			// Flag 0 asks for no extra package details, because only versionName and versionCode
			// are used.
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			appVersion = packageInfo.versionName;
			appVersionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static String getAppVersion() {
		return appVersion;
	}

	public static int getAppVersionCode() {
		return appVersionCode;
	}
}
