package com.navercorp.nng.android.core.api.entity

/**
 * A page address built from an endpoint without running the request; a web view loads it.
 */
class WebViewCall(val url: String)
