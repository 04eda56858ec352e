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
import android.os.Looper;

import com.evvavan.activities.EvvavanActivity;
import com.evvavan.activities.SplashScreenActivity;
import com.evvavan.util.EvvavanUtils;

import java.time.Duration;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app as Android does, against the backend stand-in the build runs, with a location
 * fix in midtown Manhattan.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final double LAT = 40.75, LON = -73.99;
	protected Application app;

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		// One frame per 16 ms of the looper's clock, as on a device.
		ShadowChoreographer.setPaused(true);
		ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CAMERA);
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(LAT);
		fix.setLongitude(LON);
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	protected EvvavanUtils su() {
		return EvvavanUtils.Instance(app);
	}

	/** Idles the main looper until the supplier gives a value (not null, not false). */
	public static <T> T waitFor(Supplier<T> condition) {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
		return null;
	}

	/** Opens the launcher activity and follows it to the home screen it starts. */
	protected EvvavanActivity startApp() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
		Intent home = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		return Robolectric.buildActivity(EvvavanActivity.class, home).setup().get();
	}
}
