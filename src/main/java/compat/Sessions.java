/*
 * Marks a package installer session so that the install goes ahead without asking the user to
 * confirm it.
 */
package compat;

import android.content.pm.PackageInstaller;

/**
 * Session settings that need API 31.
 */
public final class Sessions {
    private Sessions() {
    }

    public static void applyFlags(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
