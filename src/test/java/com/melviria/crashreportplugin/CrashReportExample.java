/*
 * Shows the host's part by hand: it sets a default handler that prints the crash, then configures
 * the reporter from system properties and crashes a thread. The latch ties the test's end to the
 * crash reaching that handler after the reporter has run.
 */
package com.melviria.crashreportplugin;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example of the host's part: Robolectric starts the app, this class plays Android's default handler
 * and the game. Plain "mvn test" skips it; the README tells how to run it.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportExample {
	/**
	 * Counted down once, by the host handler, when the crash is handed on.
	 */
	private static final CountDownLatch handedOn = new CountDownLatch(1);

	@BeforeClass
	public static void installHostHandler() {
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
			System.out.println("The app would now end, with this uncaught exception:");
			throwable.printStackTrace(System.out);
			handedOn.countDown();
		});
	}

	@Test
	public void crash() throws InterruptedException {
		// Every value comes from a -D system property. A property that is not set gives null.
		ServiceConfiguration.initialize(System.getProperty("uri"), System.getProperty("appKey"), System.getProperty("appSecret"));
		new Thread(() -> {
			throw new RuntimeException(System.getProperty("message"));
		}).start();
		// await gives false if the handler is not reached within 60 seconds, and the test then
		// fails.
		assertTrue(handedOn.await(60, TimeUnit.SECONDS));
	}
}
