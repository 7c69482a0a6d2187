/*
 * Asks the PackageManager for the running package's record, with no extra flags, and returns its
 * version name.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

/** Reads the manifest's versionName through the PackageManager. */
public class VersionInfo {

	private final Context context;

	public VersionInfo(Context context) {
		this.context = context;
	}

	public String getVersionName() {
		try {
			return context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// If the system has no record for this package name, an empty string comes back
			// instead of the exception.
			return "";
		}
	}
}
