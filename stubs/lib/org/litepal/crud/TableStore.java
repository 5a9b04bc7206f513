// Part of the LitePal and afinal stand-ins (neither library is served by any registry reachable
// here): the table mapping that DataSupport and net.tsz.afinal.FinalDb share.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Table = lower-case simple class name; column id INTEGER PRIMARY KEY AUTOINCREMENT (filled into an
 * int or long field named id); one column per non-static, non-transient field declared up to
 * DataSupport of type int, long, float, double, boolean or String; a field holding another
 * DataSupport model is column {@code <lower-case simple class name>_id} with that model's row id and
 * stays null on load. Other fields are not stored.
 */
public final class TableStore {

	private TableStore() {
	}

	/** Inserts obj when rowId is 0, else updates row rowId; fills obj's id field; returns the row id. */
	public static long save(SQLiteDatabase db, Object obj, long rowId) {
		String table = table(db, obj.getClass());
		ContentValues values = new ContentValues();
		Field idField = null;
		try {
			for (Field f : fields(obj.getClass())) {
				Object v = f.get(obj);
				if (f.getName().equals("id")) {
					idField = f;
				} else if (v instanceof DataSupport) {
					values.put(column(f), ((DataSupport) v).baseObjId);
				} else if (v instanceof Boolean) {
					values.put(column(f), (Boolean) v ? 1 : 0);
				} else if (v == null) {
					values.putNull(column(f));
				} else {
					values.put(column(f), v.toString());// the column type converts numbers back
				}
			}
			if (rowId > 0) {
				db.update(table, values, "id = ?", new String[] { String.valueOf(rowId) });
			} else {
				rowId = db.insertOrThrow(table, null, values);
			}
			if (idField != null && idField.getType() == int.class) {
				idField.setInt(obj, (int) rowId);
			} else if (idField != null && idField.getType() == long.class) {
				idField.setLong(obj, rowId);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return rowId;
	}

	/** Loads rows with the no-arg constructor; litePal also keeps each row id in baseObjId. */
	public static <T> ArrayList<T> find(SQLiteDatabase db, Class<T> cls, String where, String[] args,
			String orderBy, boolean litePal) {
		ArrayList<T> list = new ArrayList<T>();
		Cursor c = db.query(table(db, cls), null, where, args, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				T obj = cls.getDeclaredConstructor().newInstance();
				for (Field f : fields(cls)) {
					int i = c.getColumnIndex(column(f));
					if (i >= 0 && !c.isNull(i)) {
						set(f, obj, c, i);
					}
				}
				if (litePal && obj instanceof DataSupport) {
					((DataSupport) obj).baseObjId = c.getLong(c.getColumnIndex("id"));
				}
				list.add(obj);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public static void delete(SQLiteDatabase db, Class<?> cls, String where, String[] args) {
		db.delete(table(db, cls), where, args);
	}

	private static String table(SQLiteDatabase db, Class<?> cls) {
		String table = cls.getSimpleName().toLowerCase(Locale.ROOT);
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + table
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : fields(cls)) {
			if (!f.getName().equals("id")) {
				sql.append(", \"").append(column(f)).append("\" ").append(sqlType(f.getType()));
			}
		}
		db.execSQL(sql.append(")").toString());
		return table;
	}

	private static List<Field> fields(Class<?> cls) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = cls; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (!Modifier.isStatic(m) && !Modifier.isTransient(m) && sqlType(f.getType()) != null) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == int.class || t == long.class || t == boolean.class || DataSupport.class.isAssignableFrom(t)) {
			return "INTEGER";
		}
		if (t == float.class || t == double.class) {
			return "REAL";
		}
		return t == String.class ? "TEXT" : null;
	}

	private static String column(Field f) {
		Class<?> t = f.getType();
		return DataSupport.class.isAssignableFrom(t) ? t.getSimpleName().toLowerCase(Locale.ROOT) + "_id" : f.getName();
	}

	private static void set(Field f, Object obj, Cursor c, int i) throws IllegalAccessException {
		Class<?> t = f.getType();
		if (t == int.class) {
			f.setInt(obj, c.getInt(i));
		} else if (t == long.class) {
			f.setLong(obj, c.getLong(i));
		} else if (t == boolean.class) {
			f.setBoolean(obj, c.getInt(i) != 0);
		} else if (t == float.class) {
			f.setFloat(obj, c.getFloat(i));
		} else if (t == double.class) {
			f.setDouble(obj, c.getDouble(i));
		} else if (t == String.class) {
			f.set(obj, c.getString(i));
		}
	}
}
