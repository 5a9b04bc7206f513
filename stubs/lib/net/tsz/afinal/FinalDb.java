// Stand-in for afinal's FinalDb (not served by any registry reachable here): a small store in its own
// database file, one table per class keyed by id (mapping in org.litepal.crud.TableStore).
package net.tsz.afinal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.litepal.crud.TableStore;

public class FinalDb {

	private final SQLiteDatabase db;

	private FinalDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static FinalDb create(Context context, String dbName) {
		return new FinalDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}

	/** Always inserts; the entity's id field, if any, gets the new row id. */
	public void save(Object entity) {
		TableStore.save(db, entity, 0);
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return TableStore.find(db, clazz, null, null, null, false);
	}

	/** strWhere and orderBy are SQL as the caller gives them. */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere, String orderBy) {
		return TableStore.find(db, clazz, strWhere, null, orderBy, false);
	}

	public void deleteByWhere(Class<?> clazz, String strWhere) {
		TableStore.delete(db, clazz, strWhere, null);
	}

	public void deleteAll(Class<?> clazz) {
		TableStore.delete(db, clazz, null, null);
	}
}
