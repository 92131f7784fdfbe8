package com.tornerix.touchcleaner;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * Each test runs on the phone that Device sets up, and ends once the app's background work has
 * ended and its results have arrived, so that none of it reaches the next test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class OnDevice {

	@Before
	public void setUpDevice() throws Exception {
		Device.setUp();
	}

	@After
	public void settle() {
		Device.waitFor(() -> Thread.getAllStackTraces().entrySet().stream().noneMatch(thread -> thread.getKey() != Thread.currentThread()
				&& Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().startsWith("com.tornerix.touchcleaner."))));
	}
}
