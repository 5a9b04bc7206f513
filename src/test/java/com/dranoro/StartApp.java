/*
 * Runs the app's start up to the home screen, then prints the home activity's class name and every
 * shown, non-empty text in its view tree, depth first in child order, for someone running this
 * class by hand.
 */
package com.dranoro;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start (README: mvn -q test -Dtest=StartApp): launcher, splash, home; prints the home screen's texts. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		Activity home = AppRun.startHome(false);
		assertNotNull(home);
		System.out.println("== " + home.getClass().getSimpleName());
		print(home.getWindow().getDecorView());
	}

	private static void print(View view) {
		// isShown also checks the ancestors, so texts inside hidden containers are skipped.
		if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
