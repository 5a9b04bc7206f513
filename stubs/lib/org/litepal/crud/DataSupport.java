// Stand-in for LitePal's DataSupport (not served by any registry reachable here): each model class
// is one SQLite table in Connector's database (mapping in TableStore).
package org.litepal.crud;

import java.util.Arrays;
import java.util.List;

import org.litepal.tablemanager.Connector;

public class DataSupport {

	/** Row id once saved or loaded, 0 before; not a column. */
	long baseObjId;

	/** Inserts this model, or updates its row if it was saved or loaded before. */
	public void save() {
		baseObjId = TableStore.save(Connector.getDatabase(), this, baseObjId);
	}

	/** All rows of the class, or only the given ids. */
	public static <T> List<T> findAll(Class<T> modelClass, long... ids) {
		if (ids.length == 0) {
			return TableStore.find(Connector.getDatabase(), modelClass, null, null, null, true);
		}
		String[] args = new String[ids.length];
		for (int i = 0; i < ids.length; i++) {
			args[i] = String.valueOf(ids[i]);
		}
		String marks = "?" + new String(new char[ids.length - 1]).replace("\0", ",?");
		return TableStore.find(Connector.getDatabase(), modelClass, "id IN (" + marks + ")", args, null, true);
	}

	/** conditions[0] is the where clause, the rest are its ? values. */
	public static ClusterQuery where(String... conditions) {
		return new ClusterQuery(conditions);
	}

	public static void delete(Class<?> modelClass, long id) {
		TableStore.delete(Connector.getDatabase(), modelClass, "id = ?", new String[] { String.valueOf(id) });
	}

	public static class ClusterQuery {

		private final String[] conditions;

		ClusterQuery(String[] conditions) {
			this.conditions = conditions;
		}

		public <T> List<T> find(Class<T> modelClass) {
			return TableStore.find(Connector.getDatabase(), modelClass, conditions[0],
					Arrays.copyOfRange(conditions, 1, conditions.length), null, true);
		}
	}
}
