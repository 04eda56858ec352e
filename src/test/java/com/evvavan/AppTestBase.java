/*
 * Gives every Robolectric test a started app host: paced frame timing, granted location and camera
 * permissions, a fresh network fix at LAT, LON and a wait for the backend to accept connections.
 * startApp follows the splash screen to the home activity, waitFor idles the main looper until a
 * condition holds, and recordRequests puts a recording HTTP relay between EvvavanUtils and the
 * backend. settle runs after each test so background work started by one test doesn't spill into
 * the next.
 */
package com.evvavan;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.SplashScreenActivity;
import com.evvavan.util.EvvavanUtils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app as Android does, against the backend stand-in the build runs, with a location
 * fix in midtown Manhattan.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * The fix every test starts from, in degrees.
	 */
	public static final double LAT = 40.75, LON = -73.99;
	protected Application app;

	@Before
	public void setUpHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// One frame per 16 ms of the looper's clock, as on a device.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		// Waits before anything might call the backend.
		awaitBackend();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		// Timestamped now, so it wins the newest-fix comparison in EvvavanUtils.GetLocation.
		fix.setTime(System.currentTimeMillis());
		// Becomes the last known network fix and is delivered to any registered listeners.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Lets the app's background tasks finish inside the test that started them. */
	@After
	public void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Stops after five quiet rounds in a row, each advancing the looper 16 ms and sleeping 20
		// ms, or after 500 rounds; any running or queued AsyncTask resets the count.
		for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(20);
		}
	}

	/**
	 * Static, so once one test has reached the backend, later tests skip the wait.
	 */
	private static boolean backendUp;

	/** The build starts the backend stand-in just before the tests; waits until it listens. */
	private void awaitBackend() throws Exception {
		URL url = new URL(app.getString(R.string.WebServiceURL));
		// Up to 300 tries, 100 ms apart, about 30 s; if it never answers, the tests go on anyway.
		for (int i = 0; !backendUp && i < 300; i++) {
			// Opening the socket is the whole check; try-with-resources closes it at once.
			try (java.net.Socket socket = new java.net.Socket(url.getHost(), url.getPort())) {
				backendUp = true;
			} catch (java.io.IOException notYet) {
				Thread.sleep(100);
			}
		}
	}

	protected EvvavanUtils su() {
		return EvvavanUtils.Instance(app);
	}

	/** While closed, the recording relay holds each request it has recorded. */
	protected static volatile CountDownLatch gate = new CountDownLatch(0);

	/** What the app sent to the backend since recordRequests(), as "Method {json}". */
	protected static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Created once per JVM and reused by every later call.
	 */
	private static HttpServer proxy;

	/** Points the app at a recording relay in front of the backend stand-in (or at nothing). */
	protected void recordRequests(boolean backendUp) throws Exception {
		if (proxy == null) {
			// Port 0 lets the system pick a free port; 10 is the connection backlog.
			proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 10);
			proxy.createContext("/", ex -> {
				byte[] body = ex.getRequestBody().readAllBytes();
				String path = ex.getRequestURI().getPath();
				// Records the last path segment as the method name, so "/svc/Login" with body
				// {"a":1} becomes "Login {"a":1}".
				requests.add(path.substring(path.lastIndexOf('/') + 1) + " " + new String(body, "UTF-8"));
				try {
					// Recorded first, then held, so a test can see the request while the app still
					// waits for its reply.
					gate.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				// Only the method and the body are forwarded, not the app's headers.
				HttpURLConnection c = (HttpURLConnection) new URL(backend + path).openConnection();
				c.setRequestMethod(ex.getRequestMethod());
				if (body.length > 0) {
					c.setDoOutput(true);
					c.getOutputStream().write(body);
				}
				// Statuses of 400 and above carry their body on the error stream; either stream
				// may be null.
				InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
				byte[] answer = in == null ? new byte[0] : in.readAllBytes();
				// -1 tells HttpServer there is no body.
				ex.sendResponseHeaders(c.getResponseCode(), answer.length == 0 ? -1 : answer.length);
				ex.getResponseBody().write(answer);
				ex.close();
			});
			proxy.start();
		}
		// Each call starts a fresh record.
		requests.clear();
		Field url = EvvavanUtils.class.getDeclaredField("WebServiceURL");
		url.setAccessible(true);
		// Creates the singleton first, since its constructor sets WebServiceURL and would
		// overwrite the redirection if it ran later.
		su();
		String real = app.getString(R.string.WebServiceURL);
		backend = real.substring(0, real.indexOf('/', 8));
		// With backendUp the host part is swapped for the relay's; otherwise requests go to local
		// port 9 and reach neither the relay nor the backend.
		url.set(null, backendUp ? real.replace(backend, "http://127.0.0.1:" + proxy.getAddress().getPort()) : "http://127.0.0.1:9/none/");
	}

	private static String backend;

	/** The recorded request bodies of one method. */
	protected static List<String> sent(String method) {
		List<String> bodies = new ArrayList<String>();
		// The list's own lock is held while iterating, as a synchronizedList requires.
		synchronized (requests) {
			for (String r : requests)
				if (r.startsWith(method + " "))
					bodies.add(r.substring(method.length() + 1));
		}
		return bodies;
	}

	/** Idles the main looper until the supplier gives a value (not null, not false). */
	public static <T> T waitFor(Supplier<T> condition) {
		// 1000 rounds of 16 ms looper time and a 20 ms sleep each before the test fails.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			T value = condition.get();
			// Any non-null value other than Boolean.FALSE ends the wait, so a supplier can hand
			// back the object it found.
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
		// Not reached, since fail throws an AssertionError.
		return null;
	}

	static String text(View root, int id) {
		// Assumes the id exists under root and names a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Waits for the app to start the given service, passing over the other services it starts. */
	protected Intent startedService(Class<?> service) {
		return waitFor(() -> {
			// getNextStartedService takes each intent off the queue, so services passed over here
			// are gone for a later call.
			Intent started = shadowOf(app).getNextStartedService();
			return started != null && started.getComponent() != null
					&& started.getComponent().getClassName().equals(service.getName()) ? started : null;
		});
	}

	/** A first touch on a page's list column only scrolls the home screen down; the column notes it took the touch. */
	static void touchToScrollDown(EvvavanActivity home, View column, int x) {
		long now = SystemClock.uptimeMillis();
		// A DOWN followed by a CANCEL at y = 5, with no movement between them.
		column.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		column.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, x, 5, 0));
		// Waits until the home activity reports scroll position 1.
		waitFor(() -> home.GetScrollPosition() == 1);
	}

	/** A small JPEG, as a camera would take it. */
	public static byte[] jpeg() {
		// 64×48 pixels of one colour, compressed at quality 90.
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 180, 150));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * Kept so tests can drive the home activity's lifecycle after startApp.
	 */
	protected ActivityController<EvvavanActivity> homeController;

	/** Opens the launcher activity and follows it to the home screen it starts. */
	protected EvvavanActivity startApp() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup takes the splash activity through create, start and resume.
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		// Waits for the intent the splash screen starts, then builds the home activity from that
		// same intent so its extras arrive.
		Intent home = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		homeController = Robolectric.buildActivity(EvvavanActivity.class, home).setup();
		return homeController.get();
	}
}
