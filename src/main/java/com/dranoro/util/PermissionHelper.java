/*
 * Runs one runtime-permission round: requestPermissions checks what is still denied and either
 * asks the system or reports success at once; the activity's permission-result callback must pass
 * its arguments to requestPermissionsResult, which reports success or failure to the same
 * PermissionInterface.
 */
package com.dranoro.util;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for the permissions the PermissionInterface names and reports success or failure to it.
 */
public class PermissionHelper {
	private Activity activity;
	private PermissionInterface permissionInterface;

	public PermissionHelper(Activity activity, PermissionInterface permissionInterface) {
		this.activity = activity;
		this.permissionInterface = permissionInterface;
	}

	public void requestPermissions() {
		String[] denied = PermissionUtil.getDeniedPermissions(activity, permissionInterface.getPermissions());
		// Before Android 6.0 there is no runtime request, so success is reported even when some
		// permissions are listed as denied; an empty denied list also succeeds straight away.
		if (denied.length > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			activity.requestPermissions(denied, permissionInterface.getPermissionsRequestCode());
		} else {
			permissionInterface.requestPermissionsSuccess();
		}
	}

	/**
	 * Returns false when the request code is not ours.
	 */
	public boolean requestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != permissionInterface.getPermissionsRequestCode()) {
			return false;
		}
		// An empty result array, which the system sends when the request is cancelled, counts as
		// failure; otherwise one denied entry is enough, e.g. [GRANTED, DENIED] fails.
		boolean granted = grantResults.length > 0;
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				granted = false;
			}
		}
		if (granted) {
			permissionInterface.requestPermissionsSuccess();
		} else {
			permissionInterface.requestPermissionsFail();
		}
		return true;
	}
}
