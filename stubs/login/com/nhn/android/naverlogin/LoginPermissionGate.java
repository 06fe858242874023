// Stand-in for the outside sign-in library (not fetched): the permission gate checked before a login.
package com.nhn.android.naverlogin;

import android.content.Context;

/**
 * The stand-in's login needs no runtime permission, so the gate always lets the login start now.
 */
public final class LoginPermissionGate {
    public interface Callback {
        void onResult(boolean granted);
    }

    private LoginPermissionGate() {
    }

    /**
     * @return true when the login may start now; false when the result arrives later through callback.
     */
    public static boolean check(Context context, boolean forLogin, Callback callback) {
        return true;
    }
}
