// Stand-in for afinal's AjaxParams (not served by any registry reachable here): the string and file
// parts of a multipart/form-data post, in the order put.
package net.tsz.afinal.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public void put(String key, String value) {
		params.put(key, value);
	}

	public void put(String key, File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		params.put(key, file);
	}

	/** Values are String or File; read by FinalHttp. */
	public Map<String, Object> getParams() {
		return params;
	}
}
