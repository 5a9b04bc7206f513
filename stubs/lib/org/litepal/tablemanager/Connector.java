// Stand-in for LitePal's Connector (not served by any registry reachable here): opens the one
// database file, litepal.db, on LitePalApplication's context.
package org.litepal.tablemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePalApplication;

public class Connector {

	private static SQLiteDatabase database;
	private static Context opener;

	public static synchronized SQLiteDatabase getDatabase() {
		Context context = LitePalApplication.getContext();
		// Reopened when closed or when a new Application took over (e.g. a new test run).
		if (database == null || !database.isOpen() || opener != context) {
			database = context.openOrCreateDatabase("litepal.db", Context.MODE_PRIVATE, null);
			opener = context;
		}
		return database;
	}
}
