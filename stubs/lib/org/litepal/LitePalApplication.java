// Stand-in for LitePal's LitePalApplication (not served by any registry reachable here): an
// Application that keeps itself as the context the other LitePal stand-ins use.
package org.litepal;

import android.app.Application;
import android.content.Context;

public class LitePalApplication extends Application {

	private static Context context;

	public LitePalApplication() {
		context = this;
	}

	public static Context getContext() {
		return context;
	}
}
