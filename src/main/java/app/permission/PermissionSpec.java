package app.permission;

import android.util.SparseArray;

/**
 * A group of runtime permissions asked together, with its grant and deny messages and the request
 * code its result comes back under.
 */
public interface PermissionSpec {

    String[] getRequiredPermissions();

    int getGrantMessage();

    int getDenyMessage();

    int getRequestCode();

    /**
     * Specs with a request in flight, keyed by request code. HostFragment handles a permission
     * result only for a code registered here.
     */
    final class PermissionRequestRegistry {
        public static final SparseArray<PermissionSpec> specs = new SparseArray<>();

        private PermissionRequestRegistry() {
        }
    }
}
