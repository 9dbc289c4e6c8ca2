// Stand-in for the Intune MAM SDK's MAMPackageManagement (not served by any registry): hands on to
// the PackageManager.
package com.microsoft.intune.mam.client.content.pm;

import android.content.pm.PackageManager;

public final class MAMPackageManagement {
    private MAMPackageManagement() {
    }

    public static int checkPermission(PackageManager packageManager, String permName, String pkgName) {
        return packageManager.checkPermission(permName, pkgName);
    }
}
