package com.almero.app.skypen_extend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Starts the app the way the phone's home screen does and follows it to its main screen, printing
 * each activity shown and drawing each screen into target/screens/. Run with
 * {@code mvn -q test -Dtest=StartApp}; the name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = Phone.QUALIFIERS)
public class StartApp {

	@Test
	public void start() {
		new Phone(new File("target/screens")).launch();
	}
}
