package app.util.device

import android.os.Build

/**
 * Platform-version checks shared by the dialogs and the file uploader.
 */
object DeviceChecks {

    /**
     * From N on, files handed to other apps must go through a FileProvider content Uri.
     */
    fun isNougatAndOver(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N

    /**
     * The navigation bar colour can be set from LOLLIPOP on.
     */
    fun needsNavBarColor(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
}
