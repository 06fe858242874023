package com.navercorp.nng.android.sdk

/**
 * The host app's callback: the SDK's popup was loaded or unloaded.
 */
interface NNGCallbackListener {
    fun onSdkDidLoaded()
    fun onSdkDidUnloaded()
}
