package com.tornerix.touchcleaner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in its host (mvn test -Dtest=Start): launches SplashActivity like the launcher,
 * follows each activity it starts and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Device.setUp();
		Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next;
		while ((next = shadowOf(screen).getNextStartedActivity()) != null) {
			screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			Device.waitFor(() -> true);
			System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + Device.texts(screen.getWindow().getDecorView()));
			if (screen instanceof IntroActivity) {
				screen.findViewById(R.id.ok).performClick();
			}
		}
	}
}
