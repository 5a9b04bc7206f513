// Stand-in for afinal's FinalHttp (not served by any registry reachable here): posts AjaxParams as
// multipart/form-data off the main thread and reports the body or the failure on the main thread.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {

	public void post(final String url, final AjaxParams params, final AjaxCallBack<? extends Object> callBack) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				try {
					String boundary = "----FinalHttp" + System.nanoTime();
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					// Every request here goes out as multipart/form-data, even when no part is a
					// File; afinal's FinalHttp sends a URL-encoded form body when AjaxParams holds
					// no files.
					conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
					OutputStream out = conn.getOutputStream();
					for (Map.Entry<String, Object> part : params.getParams().entrySet()) {
						String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.getKey() + "\"";
						if (part.getValue() instanceof File) {
							File file = (File) part.getValue();
							out.write((head + "; filename=\"" + file.getName()
									+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
							InputStream in = new FileInputStream(file);
							copy(in, out);
							in.close();
							out.write("\r\n".getBytes("UTF-8"));
						} else {
							out.write((head + "\r\n\r\n" + part.getValue() + "\r\n").getBytes("UTF-8"));
						}
					}
					out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
					out.close();
					code = conn.getResponseCode();
					if (code / 100 != 2) {
						throw new IOException("HTTP " + code + " " + conn.getResponseMessage());
					}
					ByteArrayOutputStream body = new ByteArrayOutputStream();
					InputStream in = conn.getInputStream();
					copy(in, body);
					in.close();
					reply(callBack, body.toString("UTF-8"), null, code);
				} catch (IOException e) {
					reply(callBack, null, e, code);
				}
			}
		}).start();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void reply(final AjaxCallBack callBack, final String body, final Throwable t, final int code) {
		// Only onSuccess or onFailure is ever called in this stub; afinal's FinalHttp also calls
		// the callback's onStart before it sends the request.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (t == null) {
					callBack.onSuccess(body);
				} else {
					callBack.onFailure(t, code, t.getMessage());
				}
			}
		});
	}
}
