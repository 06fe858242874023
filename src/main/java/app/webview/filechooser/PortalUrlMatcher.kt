/*
 * Decides whether a URL is a portal page to be treated as part of the app. isPortalUrl first
 * filters by a host pattern. It then accepts the URL if its logintype query value is applogin,
 * else if its host plus path equals an entry of portalHosts, else if the whole string equals an
 * entry of portalUrls. getQueryParameter is a plain string scan used for the logintype check and
 * keeps no state.
 */
package app.webview.filechooser

import android.text.TextUtils
import java.net.MalformedURLException
import java.net.URL
import java.net.URLDecoder
import java.util.regex.Pattern

object PortalUrlMatcher {

    private const val NN_LOGIN_TYPE_KEY = "logintype"
    private const val NN_LOGIN_TYPE_VALUE = "applogin"

    /**
     * Compared with == against the whole URL, so any difference in scheme, trailing slash or query
     * makes an entry miss.
     */
    val portalUrls = arrayOf("http://m.mail.portal.example/", "http://m.calendar.portal.example/main.nhn", "http://m.commcast.portal.example/", "http://m.commcast.portal.example/", "http://m.kin.portal.example/mobile/mykin/messageList.nhn", "http://m.ndrive.portal.example/", "http://m.nphoto.portal.example/", "http://m.contact.portal.example/", "http://m.note.portal.example/")
    /**
     * Entries are a host, or a host plus path, with no scheme. They are compared with the host and
     * path that isPortalUrl builds, where a path of just / is dropped.
     */
    val portalHosts = arrayOf("m.mail.portal.example", "m.mail.portal.example/write/index.nhn", "m.calendar.portal.example/main.nhn", "m.calendar.portal.example",
            "m.kin.portal.example/mobile/mykin/messageList.nhn", "m.kin.portal.example/mobile/qna/question.nhn",
            "m.ndrive.portal.example", "m.nphoto.portal.example", "m.contact.portal.example", "moneybook.portal.example/m",
            "m.myshelf.portal.example", "m.memo.portal.example", "m.memo.portal.example/plugin/view.nhn",
            "m.memo.portal.example/mobile/memo.nhn", "m.note.portal.example", "m.me.portal.example/mobile/main.nhn",
            "nid.portal.example/mobile/user/help/myInfo.nhn", "m.bookmark.portal.example/mobile/index.nhn", "m.me.portal.example/mobile/main.nhn?vTabCode=V0001")

    /**
     * Returns the decoded value of the first parameterName= found after the first '?', up to the
     * next '&' or the end of the string. Returns null when there is no '?' or no such key.
     * Example: for a?x=1&logintype=applogin&y=2 and logintype, the value runs from just after
     * logintype= to the following '&', giving applogin.
     */
    fun getQueryParameter(url: String, parameterName: String): String? {
        var value: String? = null

        val queryPosition = url.indexOf('?')
        if (queryPosition >= 0) {
            var startPosition = queryPosition + 1
            val keyPosition = url.indexOf("$parameterName=", startPosition)
            // Searched from keyPosition, so it finds the '&' that ends this value. It is used only
            // after keyPosition is known to be non-negative.
            val ampPosition = url.indexOf('&', keyPosition)

            if (keyPosition >= 0) {
                startPosition = keyPosition + parameterName.length + 1
                if (ampPosition >= 0) {
                    value = url.substring(startPosition, ampPosition)
                } else {
                    value = url.substring(startPosition)
                }
                // The one-argument decode uses the platform default charset and turns '+' into a
                // space. A value with a broken '%' escape is kept undecoded.
                try {
                    value = URLDecoder.decode(value)
                } catch (ignore: IllegalArgumentException) {
                }
            }
        }

        return value
    }

    fun isPortalUrl(url: String): Boolean {
        // Only http(s) URLs whose host ends in portal.example after a dot pass this check. A query
        // or fragment with no slash before it fails the pattern.
        val mayBePortal = Pattern.matches("https?://[^/?#]*\\.portal.example(/.*)?", url)
        var isPortalApp = false
        if (mayBePortal) {
            val loginTypeParameter = getQueryParameter(url, NN_LOGIN_TYPE_KEY)
            isPortalApp = loginTypeParameter == NN_LOGIN_TYPE_VALUE

            if (!isPortalApp) {
                run {
                    val urlParsed: URL
                    try {
                        // A URL that passed the pattern but that URL cannot parse skips the host
                        // check and falls through to the exact-string list.
                        urlParsed = URL(url)
                        var hostPath = urlParsed.host

                        val path = urlParsed.path
                        if (!TextUtils.isEmpty(path) && path.length > 1) {
                            hostPath += path
                        }

                        for (host in portalHosts) {
                            if (host == hostPath) {
                                isPortalApp = true
                                // Leaves the run block at the first match and skips the portalUrls
                                // scan.
                                return@run
                            }
                        }
                    } catch (ignore: MalformedURLException) {
                    }
                    // portalUrls needs an exact string match.
                    for (portalUrl in portalUrls) {
                        if (portalUrl == url) {
                            isPortalApp = true
                            return@run
                        }
                    }
                }
            }
        }

        return isPortalApp
    }
}
