/*
 * Holds the service address and credentials in static fields, which the reporter reads each time
 * it sends a report.
 */
package com.melviria.crashreportplugin;

import android.util.Log;

/**
 * ServiceConfiguration contain all configurations for the remote service.
 *
 */
public class ServiceConfiguration {
	public static String uri = "";
	public static String appKey = "";
	public static String appSecret = "";

	/**
	 * Call this before a crash can happen, because the values are read when the report is sent.
	 */
	public static void initialize(String uri, String appKey, String appSecret) {
		ServiceConfiguration.uri = uri;
		ServiceConfiguration.appKey = appKey;
		ServiceConfiguration.appSecret = appSecret;
        Log.d("crashreport", "Service configurations were set.");
    }
}
