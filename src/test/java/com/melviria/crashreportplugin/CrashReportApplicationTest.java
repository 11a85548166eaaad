/*
 * Robolectric starts the app from its manifest before each test, and that start puts
 * UncaughtExceptionReporter in place over the host handler set here. The tests check the version
 * values read from the manifest. They check that a crash on a new thread is POSTed as a form to a
 * local HTTP server and then passed to the host handler. They also check that the crash is passed
 * on when no request can be sent. The static handedOn queue is the only state the tests share, and
 * assertHandedOn takes its entries in order.
 */
package com.melviria.crashreportplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import com.dalvevik.puzzle.Manifest;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the plug-in as Robolectric starts the app from its manifest.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashReportApplicationTest {
	/**
	 * Holds one {thread, throwable} pair for each exception that reaches the host handler.
	 */
	private static final BlockingQueue<Object[]> handedOn = new LinkedBlockingQueue<>();

	/**
	 * Plays Android's default handler, which is in place before each app start.
	 */
	@BeforeClass
	public static void installHostHandler() {
		// Runs before the first app start, so the reporter that the start installs finds this
		// handler as the default.
		Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.add(new Object[] {thread, throwable}));
	}

	/**
	 * Each test's app start replaces the default handler, so it is put back here. Otherwise the
	 * next reporter would wrap the previous test's reporter instead of the host handler.
	 */
	@After
	public void reinstallHostHandler() {
		installHostHandler();
	}

	@Test
	public void appStartInstallsReporterWithManifestValues() throws Exception {
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof UncaughtExceptionReporter);
		assertEquals("1.0", CrashReportApplication.getAppVersion());
		assertEquals(1, CrashReportApplication.getAppVersionCode());
		assertEquals(Manifest.permission.C2D_MESSAGE, RuntimeEnvironment.getApplication().getPackageManager()
				.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).name);
	}

	@Test
	public void crashIsPostedThenHandedOn() throws Exception {
		BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
		// Port 0 lets the system pick a free port, which is read back when the URI is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(new String[] {exchange.getRequestMethod() + " " + exchange.getRequestURI(),
					exchange.getRequestHeaders().getFirst("AppKey"), exchange.getRequestHeaders().getFirst("AppSecret"),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
			// A length of -1 sends the 200 status with no response body.
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
		try {
			ServiceConfiguration.initialize("http://127.0.0.1:" + server.getAddress().getPort(), "key", "secret");
			Log.d("test", "logged before the crash");
			// The non-ASCII message checks that the text survives form encoding. The cause checks
			// that the whole chain reaches StackTrace.
			RuntimeException crash = new RuntimeException("boom: ошибка", new IllegalStateException("root cause"));
			Thread thread = crash(crash);

			// After 30 seconds poll gives null, and the next line then fails with a
			// NullPointerException.
			String[] request = received.poll(30, TimeUnit.SECONDS);
			assertEquals("POST /exceptions", request[0]);
			assertEquals("key", request[1]);
			assertEquals("secret", request[2]);
			// The body is one form field, name=value. The limit of 2 keeps everything after the
			// first '=' as the value.
			String[] field = request[3].split("=", 2);
			assertEquals("exceptionModelJson", field[0]);
			CrashData crashData = new Gson().fromJson(URLDecoder.decode(field[1], "UTF-8"), CrashData.class);
			assertEquals("boom: ошибка", crashData.Message);
			assertTrue(crashData.StackTrace.contains("RuntimeException: boom"));
			assertTrue(crashData.StackTrace.contains("IllegalStateException: root cause"));
			assertTrue(crashData.Logs.contains("logged before the crash"));
			assertEquals("Android Native Crash", crashData.ErrorType);
			assertEquals("1.0", crashData.BundleVersion);
			assertEquals(1, crashData.BundleVersionCode);
			assertTrue(crashData.Os.startsWith("Android: "));
			assertHandedOn(thread, crash);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void crashIsHandedOnWhenNoReportCanGoOut() throws Exception {
		// Fails on execute, and on building the request.
		for (String uri : new String[] {"", "http://127.0.0.1 "}) {
			// Neither URI reaches a server, yet the crash must still come out at the host handler.
			ServiceConfiguration.initialize(uri, "key", "secret");
			RuntimeException crash = new RuntimeException("no server");
			assertHandedOn(crash(crash), crash);
		}
	}

	/**
	 * The exception goes uncaught on this thread, so it goes to the default handler, which is the
	 * reporter.
	 */
	private static Thread crash(RuntimeException crash) {
		Thread thread = new Thread(() -> {
			throw crash;
		});
		thread.start();
		return thread;
	}

	private static void assertHandedOn(Thread thread, Throwable crash) throws InterruptedException {
		Object[] handler = handedOn.poll(30, TimeUnit.SECONDS);
		// assertSame checks that the same thread and throwable objects are passed on unchanged.
		assertSame(thread, handler[0]);
		assertSame(crash, handler[1]);
	}
}
