/*
 * Hands a URI with a known scheme to the platform as an activity launch and returns whether one
 * was started. dispatchUri reads the scheme before the first colon, maps it through schemeActions
 * to a handler name, and calls that static handler by reflection. doActionView, doOpenSMS and
 * doOpenNewIntent each build an intent with FLAG_ACTIVITY_NEW_TASK and start it. Unmapped schemes
 * and any failure end in false.
 */
package app.webview.filechooser

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.lang.reflect.InvocationTargetException
import java.net.URISyntaxException

object UriActionRunner {

    private const val TEL_SCHEME = "tel"
    private const val MAILTO_SCHEME = "mailto"
    private const val SMS_SCHEME = "sms"
    private const val MMS_SCHEME = "mms"
    private const val GEO_SCHEME = "geo"
    private const val MARKET_SCHEME = "market"
    private const val INTENT_SCHEME = "intent"

    val schemeActions = HashMap<String, String>(8)

    init {
        schemeActions[TEL_SCHEME] = "doActionView"
        schemeActions[MAILTO_SCHEME] = "doActionView"
        schemeActions[SMS_SCHEME] = "doOpenSMS"
        schemeActions[MMS_SCHEME] = "doOpenSMS"
        schemeActions[GEO_SCHEME] = "doActionView"
        schemeActions[MARKET_SCHEME] = "doActionView"
        schemeActions[INTENT_SCHEME] = "doOpenNewIntent"
    }

    fun dispatchUri(context: Context?, uriString: String?): Boolean {
        if (context == null || uriString.isNullOrEmpty()) {
            return false
        }

        val separator = uriString.indexOf(':')
        // separator > 0 requires a non-empty scheme, so a URI starting with ':' or with no colon
        // returns false. Example: tel:123 gives scheme tel and handler doActionView.
        if (separator > 0) {
            val scheme = uriString.substring(0, separator)
            schemeActions[scheme]?.let { action ->
                // The handler for the scheme is looked up by name and called reflectively.
                return try {
                    val method = UriActionRunner::class.java.getMethod(action, Context::class.java, String::class.java)
                    // An exception thrown inside the handler arrives wrapped in
                    // InvocationTargetException and is caught below.
                    method.invoke(UriActionRunner::class.java, context, uriString) as Boolean
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                    false
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                    false
                } catch (e: InvocationTargetException) {
                    e.printStackTrace()
                    false
                } catch (e: Exception) {
                    e.printStackTrace()
                    false
                }
            }
        }

        return false
    }

    @JvmStatic
    fun doActionView(context: Context?, uriString: String?): Boolean {
        var result = false
        if (context != null) {
            try {
                // Set true before the launch, so it stays true only if startActivity returns
                // without throwing.
                result = true
                val uri = Uri.parse(uriString)
                val actionViewIntent = Intent(Intent.ACTION_VIEW, uri)
                // NEW_TASK lets the launch work from a context that is not an activity.
                actionViewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(actionViewIntent)
            } catch (e: Exception) {
                result = false
            }

            // If the ACTION_VIEW launch throws for any reason, the same URI is tried once with
            // ACTION_SEND.
            if (!result) {
                try {
                    result = true
                    val uri = Uri.parse(uriString)
                    val sendIntent = Intent(Intent.ACTION_SEND, uri)
                    sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(sendIntent)
                } catch (e: Exception) {
                    result = false
                }

            }
        }
        return result
    }

    /**
     * Opens a message compose screen for an sms: or mms: URI. Returns false for a null context or
     * when nothing can be started.
     */
    @JvmStatic
    fun doOpenSMS(context: Context?, uriString: String?): Boolean {
        if (context == null) {
            return false
        }
        return try {
            val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(uriString))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Starts the intent an intent: URI describes. When nothing handles it, the market page of its
     * package is opened instead. A URI that does not parse returns false.
     */
    @JvmStatic
    fun doOpenNewIntent(context: Context?, uriString: String?): Boolean {
        if (context == null) {
            return false
        }
        val intent = try {
            // URI_INTENT_SCHEME reads the action, package and extras from the intent: form of the
            // URI.
            Intent.parseUri(uriString, Intent.URI_INTENT_SCHEME)
        } catch (e: URISyntaxException) {
            return false
        }
        // An intent: URI that names no action is started as a view.
        if (intent.action == null) {
            intent.action = Intent.ACTION_VIEW
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            context.startActivity(intent)
            true
        } catch (e: ActivityNotFoundException) {
            val packageName = intent.`package`
            packageName != null && doActionView(context, MARKET_SCHEME + "://details?id=" + packageName)
        }
    }
}
