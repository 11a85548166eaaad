/*
 * Reports uncaught exceptions to a remote service and then hands them to the handler that was the
 * default before this one. uncaughtException saves the crashed thread and throwable.
 * buildCrashData fills a CrashData from the exception, recent logcat output, the version cached by
 * CrashReportApplication and Build values. sendToServer then posts the data as JSON on a new
 * thread. Each outcome of that post, and any exception thrown before the send starts, ends in
 * forwardUncaughtException, which passes the saved thread and throwable to the earlier handler.
 */
package com.melviria.crashreportplugin;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * UncaughtExceptionReporter is used to log uncaught exceptions and send it to the server.
 * 
 */
public class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * These are saved so the sender thread can forward the original crash later; a second crash
	 * before forwarding replaces them.
	 */
	private Thread thread;
	private Throwable throwable;

	public UncaughtExceptionReporter() {
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * Normally this returns right after the sender thread starts, and forwarding happens on that
	 * thread. The catch forwards at once if building the report or starting the thread throws.
	 */
	public void uncaughtException(Thread thread, Throwable throwable) {
		this.thread = thread;
		this.throwable = throwable;
		Log.d("crashreport", "original uncaught error: " + Utils.convertThrowableToString(throwable));

		try {
			sendToServer(buildCrashData(throwable));
		} catch (Exception e) {
			Log.d("crashreport", "uncaught error by sending Crash Report: " + Utils.convertThrowableToString(e));
			e.printStackTrace();
			forwardUncaughtException();
		}
	}

	private CrashData buildCrashData(Throwable throwable) {
		Log.d("crashreport", "building Crash Report");
		CrashData crashData = new CrashData();
		crashData.Message = throwable.getMessage();
		crashData.StackTrace = Utils.convertThrowableToString(throwable);
        // This blocks the crashing thread until logcat has printed its lines and exited.
        crashData.Logs = getLatestLogs();
		crashData.ErrorType = "Android Native Crash";
		crashData.BundleVersion = CrashReportApplication.getAppVersion();
		crashData.BundleVersionCode = CrashReportApplication.getAppVersionCode();
		// For example, the parts appear in the order device, brand, product, model, manufacturer,
		// joined by ";".
		crashData.DeviceInfo = Build.DEVICE + ";" + Build.BRAND + ";" + Build.PRODUCT + ";"
				+ Build.MODEL + ";" + Build.MANUFACTURER;
		crashData.DeviceModel = Build.MODEL;
		crashData.DeviceName = "";
		crashData.DeviceType = "Android Smartphone";
        crashData.DeviceGuid = "";
        crashData.Hardware = Build.HARDWARE + ";" + Build.BOARD + ";" + Build.DISPLAY;
        // This yields "Android: " followed by codename, release, SDK level and incremental build,
        // joined by ";".
        crashData.Os = "Android: " + Build.VERSION.CODENAME + ";" + Build.VERSION.RELEASE + ";"
				+ Build.VERSION.SDK_INT + ";" + Build.VERSION.INCREMENTAL;
        return crashData;
	}

	private void sendToServer(final CrashData crashData) {

		// The "/exceptions" path is appended to the configured base; an empty uri leaves just
		// "/exceptions".
		final String serviceEndpoint = ServiceConfiguration.uri + "/exceptions";
        Log.d("crashreport", "sending Crash Report to " + serviceEndpoint);
        // The HTTP call runs on its own thread because the crashing thread may be the main thread,
        // where Android does not allow network access.
        Thread senderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serviceEndpoint);
                httpPost.addHeader("AppKey", ServiceConfiguration.appKey);
                httpPost.addHeader("AppSecret", ServiceConfiguration.appSecret);

                List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>();
                // The whole CrashData goes as a single form field whose value is its Gson JSON.
                postData.add(new BasicNameValuePair("exceptionModelJson", new Gson().toJson(crashData)));
                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                try {
                    // This blocks the sender thread until the server answers or an I/O error is
                    // thrown into the catch below.
                    HttpResponse response = httpClient.execute(httpPost);
                    if (response != null) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            // The response body is only logged and does not change the outcome.
                            Log.d("crashreport", "response of server: " + Utils.convertStreamToString(entity.getContent()));
                        }
                    }

                    // Both this path and the error path forward, so the default handler runs
                    // once the request ends.
                    Log.d("crashreport", "Crash Report was sent successfully.");
                    forwardUncaughtException();
                } catch (Exception e2) {
                    Log.d("crashreport", "Crash Report was failed to sent. Error from server: " + Utils.convertThrowableToString(e2));
                    forwardUncaughtException();
                }
            }
        });
        // An unchecked error while the request is built would otherwise reach this reporter as a
        // new crash; the original crash is handed on instead.
        senderThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread sender, Throwable error) {
                forwardUncaughtException();
            }
        });
        senderThread.start();
    }

	private void forwardUncaughtException() {
		// Passing the saved thread and throwable, instead of the sender thread, means the earlier
		// handler sees the original crash.
		defaultHandler.uncaughtException(thread, throwable);
	}

    private String getLatestLogs() {

        StringBuilder logBuilder = new StringBuilder();
        try {
            // With "-t 500" logcat prints only its most recent 500 lines and exits, so the read
            // loop below reaches end of stream.
            String[] command = new String[]{"logcat", "-t", "500"};
            Process process = Runtime.getRuntime().exec(command);

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null)
            {
                logBuilder.append(line);
                logBuilder.append("\n");
            }
            bufferedReader.close();
            // The output is drained before waitFor, so the process never waits on a full output
            // pipe.
            process.waitFor();
            Log.d("crashreport", "Info from logcat was extracted.");

        } catch (IOException e) {
            Log.d("crashreport", "Could not extract logcat.");
            e.printStackTrace();
        } catch (InterruptedException e){
            Log.d("crashreport", "Could not extract logcat.");
            e.printStackTrace();
        }
        // On an I/O or interrupt failure, this returns whatever was read so far, which may be
        // empty.
        return logBuilder.toString();

    }
}
