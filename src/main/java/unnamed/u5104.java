/*
 * Passes a package lookup straight to the given PackageManager, returning its PackageInfo
 * unchanged and letting NameNotFoundException reach the caller.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class u5104 {
	/**
	 * Looks the package up through the given PackageManager. NameNotFoundException reaches the
	 * caller, which keeps its own fallback value.
	 */
	public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
			throws PackageManager.NameNotFoundException {
		return packageManager.getPackageInfo(packageName, flags);
	}
}
