/*
 * Two permission helpers: one filters a list down to the permissions this process lacks, the other
 * shows a plain message dialog.
 */
package com.dranoro.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import com.dranoro.R;

import java.util.ArrayList;

public class PermissionUtil {

	public static String[] getDeniedPermissions(Context context, String[] permissions) {
		ArrayList<String> denied = new ArrayList<String>();
		for (String permission : permissions) {
			// Checks against this process's own pid and uid; the result keeps the input order and
			// is an empty array when all are held.
			if (context.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		return denied.toArray(new String[denied.size()]);
	}

	public static void PermissionDialog(Context context, String permissions) {
		// The OK button has no listener, so it only dismisses the dialog.
		new AlertDialog.Builder(context)
				.setMessage(permissions)
				.setPositiveButton(R.string.ok, null)
				.show();
	}
}
