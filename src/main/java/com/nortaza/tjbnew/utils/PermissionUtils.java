/*
 * Requests the permissions listed in R.array.permissions. requestMultiPermissions asks only for
 * those not yet granted, or calls the callback at once when none are missing;
 * requestPermissionsResult, fed from the activity's result callback, calls it only when every
 * result under CODE_MULTI_PERMISSION is granted.
 */
package com.nortaza.tjbnew.utils;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.nortaza.tjbnew.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks at once for the permissions in R.array.permissions that are not yet granted.
 */
public class PermissionUtils {

	public static final int CODE_MULTI_PERMISSION = 100;

	public interface PermissionGrant {
		void onPermissionGranted(int requestCode);
	}

	public static void requestMultiPermissions(Activity activity, PermissionGrant grant) {
		List<String> denied = new ArrayList<String>();
		for (String permission : activity.getResources().getStringArray(R.array.permissions)) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				denied.add(permission);
			}
		}
		if (denied.isEmpty()) {
			grant.onPermissionGranted(CODE_MULTI_PERMISSION);
		} else {
			activity.requestPermissions(denied.toArray(new String[denied.size()]), CODE_MULTI_PERMISSION);
		}
	}

	public static void requestPermissionsResult(Activity activity, int requestCode, String[] permissions,
			int[] grantResults, PermissionGrant grant) {
		if (requestCode != CODE_MULTI_PERMISSION) {
			return;
		}
		// An empty grantResults array passes this loop, so the callback is called then too.
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				// One refusal ends here without any callback, so the caller hears nothing on
				// denial.
				return;
			}
		}
		grant.onPermissionGranted(CODE_MULTI_PERMISSION);
	}
}
