/*
 * Caches Android permission checks by permission name. onPermissionsResult stores the results of a
 * permission request. A lookup checks the cache first, and on a miss asks the Context and stores
 * the answer. Every cache access holds the map's lock.
 */
package net.tornetro.sdk.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.util.SimpleArrayMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PermissionsTester {

	@Inject Context context;
	
	@Inject
	public PermissionsTester() {
	}

	private final SimpleArrayMap<String, Boolean> permissionCache = new SimpleArrayMap<String, Boolean>();

	public void onPermissionsResult(String[] permissions, int[] grantResults) {
		// Names and results are paired by index, so grantResults must be at least as long as
		// permissions; a repeated name keeps its last result.
		for (int i = 0; i < permissions.length; i++) {
			boolean permitted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
			synchronized (permissionCache) {
				permissionCache.put(permissions[i], permitted);
			}
		}
	}

	public boolean isPermissionGranted(String permission) {
		Boolean permitted;
		synchronized (permissionCache) {
			permitted = permissionCache.get(permission);
		}
		// The lock is released during the Context check, so two threads that miss at the same time
		// may both query the Context and both store a result.
		if (permitted == null) {
			permitted = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
			synchronized (permissionCache) {
				permissionCache.put(permission, permitted);
			}
		}
		return permitted;
	}

	public boolean checkPermissions(String... permissions) {
		// Stops at the first denied permission; an empty argument list returns true.
		for (String permission : permissions) {
			if (!isPermissionGranted(permission)) {
				Logger.d("PermissionsTester: no permission for", permission);
				return false;
			}
		}
		return true;
	}

}
